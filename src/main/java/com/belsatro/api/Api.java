/*
 * Sends the app's backend requests and delivers their results to an ApiCallback. GET calls go
 * through getWithAuthFlag, which turns the parameters into a URL-encoded query string and starts a
 * GetRequest thread. POST, PUT and PATCH go through sendJson, which serializes the parameters to a
 * JSON body on a fresh thread. Both paths first merge the last cached location into the
 * parameters, then add an Authorization header from the AWSMobileClient access token (GET can skip
 * it) and an X-TIMEZONE header, and enqueue the call on the shared OkHttpClient. A status of 400
 * or above, a transport failure or a parse error all end in onError.
 */
package com.belsatro.api;

import androidx.annotation.Nullable;

import com.belsatro.util.GsonPostProcessingEnabler;
import com.belsatro.util.InMemoryCache;
import com.amazonaws.mobile.client.AWSMobileClient;
import com.amazonaws.mobile.client.results.Tokens;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.joda.time.DateTimeZone;

public class Api {
    
    public static Api instance = new Api();

    /** The backend's address; the system property "belsatro.api.url" points a run elsewhere. */
    public static final String BASE_URL = System.getProperty("belsatro.api.url", "https://api.service.example");

    /**
     * Only the read timeout is raised, to 30 seconds. GetRequest reuses this same client, so every
     * call shares its connection pool and dispatcher.
     */
    public OkHttpClient httpClient = new OkHttpClient()
        .newBuilder().readTimeout(30, TimeUnit.SECONDS).build();
    /**
     * Serializes every request body and parses every response; GetRequest takes this same
     * instance.
     */
    public Gson gson = new GsonBuilder().registerTypeAdapterFactory(new GsonPostProcessingEnabler())
        .create();

    public enum PostType {
        POST, PUT, PATCH
    }

    /**
     * Both callers run this on their request threads. A failure to get tokens throws, and each
     * caller turns that into onError without sending anything. A null token string just leaves the
     * header off, and the request still goes out.
     */
    public final void addAuthHeader(Request.Builder requestBuilder) throws Exception {
        Tokens tokens = AWSMobileClient.getInstance().getTokens();
        String token = tokens.getAccessToken().getTokenString();
        if (token != null) {
            requestBuilder.addHeader("Authorization", "ServiceAPI " + token);
        }
    }

    public <T> void post(String urlStr, @Nullable Map<String, Object> params,
                        @Nullable Class<T> responseType, @Nullable final ApiCallback<T> callback) {
        sendJson(PostType.POST, urlStr, params, responseType, callback);
    }

    /**
     * Same as getWithAuthFlag with the Authorization header required.
     */
    public <T> void get(String urlStr, @Nullable Map<String, Object> params, @Nullable Class<T> responseType,
                        @Nullable final ApiCallback<T> callback) {
        getWithAuthFlag(urlStr, params, responseType, callback, false);
    }

    /**
     * With noAuth true the token lookup is skipped entirely. Example: params {q="a b"} with a
     * cached location of 40.5, -3.2 gives "?q=a+b&latitude=40.5&longitude=-3.2". The order of the
     * pairs follows the map's iteration order and is not fixed.
     */
    public <T> void getWithAuthFlag(String urlStr, @Nullable Map<String, Object> params, @Nullable Class<T> responseType,
                        @Nullable final ApiCallback<T> callback, final boolean noAuth) {
        Map<String, Object> pMap = addLocationParams(params);
        // build the url-encoded query string from the parameters
        String qs = "";
        // addLocationParams never returns null, so this branch always runs. With no params and no
        // location the query string stays empty.
        if (pMap != null) {
            for (String keyname : pMap.keySet()) {
                if (qs.length() == 0) {
                    qs += "?";
                } else if (qs.length() > 0) {
                    qs += "&";
                }
                // A null value throws NullPointerException here, on the caller's thread, before
                // any request starts. Keys are appended without encoding.
                String val = pMap.get(keyname).toString();
                try {
                    // UTF-8 is always supported, so this catch does not fire in practice.
                    val = URLEncoder.encode(val, "utf-8");
                } catch (UnsupportedEncodingException e) {
                }
                qs += keyname + "=" + val;
            }
        }
        // BASE_URL and urlStr are joined with no separator added, so urlStr supplies its own
        // leading slash.
        final String url = BASE_URL + urlStr + qs;
        new GetRequest<>(this, url, responseType, callback, noAuth).start();
    }

    /**
     * Returns the caller's own map when given one, so latitude and longitude are written into it
     * and overwrite any keys of the same name. A null map becomes a new HashMap. Values are
     * strings such as "40.5", made by "" + double, and nothing is added when no location is
     * cached.
     */
    public final Map<String, Object> addLocationParams(Map<String, Object> p) {
        Map<String, Object> params = p != null ? p : new HashMap<String, Object>();

        if (InMemoryCache.lastLocation != null) {
            params.put("latitude", "" + InMemoryCache.lastLocation.getLatitude());
            params.put("longitude", "" + InMemoryCache.lastLocation.getLongitude());
        }
        return params;
    }

    public final <T> void sendJson(final PostType type, final String urlPath,
                         @Nullable final Map<String, Object> params, @Nullable final Class<T> responseType,
                         @Nullable final ApiCallback<T> callback) {
        final Map<String, Object> pMap = addLocationParams(params);

        final String url = BASE_URL + urlPath;
        new Thread() {
            public void run() {
                Request.Builder requestBuilder = new Request.Builder().url(url);
                // The body is always a JSON object; an empty map with no location sends "{}".
                String json = gson.toJson(pMap);
                switch (type) {
                    case PUT:
                        requestBuilder.put(RequestBody.create(json, MediaType.parse("application/json; charset=utf-8")));
                        break;
                    case POST:
                        requestBuilder.post(RequestBody.create(json, MediaType.parse("application/json; charset=utf-8")));
                        break;
                    case PATCH:
                        requestBuilder.patch(RequestBody.create(json, MediaType.parse("application/json; charset=utf-8")));
                        break;
                }
                try {
                    addAuthHeader(requestBuilder);
                } catch (Exception e) {
                    if (callback != null) {
                        callback.onError();
                    }
                    return;
                }
                // The header carries the Joda default zone ID, for example "Europe/Paris".
                requestBuilder.addHeader("X-TIMEZONE", DateTimeZone.getDefault().toString());
                Request req = requestBuilder.build();
                // enqueue returns at once. Both callbacks below run on OkHttp's dispatcher
                // threads, not on the main thread.
                httpClient.newCall(req).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Log.e("ax", "api get error", e);
                        if(callback == null) return;
                        callback.onError();
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // Any status below 400 counts as success, so a 204 goes on to parsing. A
                        // status of 400 or above closes the response and reports onError.
                        if(response.code() >= 400) {
                            response.close();
                            if (callback != null) {
                                callback.onError();
                            }
                            return;
                        }
                        // Gson returns null for a null or empty body, so onSuccess may receive
                        // null. When responseType is null the callback gets neither onSuccess nor
                        // onError.
                        String body = null;
                        if(response.body() != null)
                            body = response.body().string();
                        if (callback != null) {
                            if (responseType != null) {
                                try {
                                    callback.onSuccess(gson.fromJson(body, responseType));
                                } catch (Exception e) {
                                    Log.e("ax", "error deserializing?", e);
                                    callback.onError();
                                }
                            }
                        }
                    }
                });
            }
        }.start();
    }

    /**
     * The GET request thread of {@link Api#getWithAuthFlag}; callers that already hold a full URL,
     * such as a list's next page, start it directly.
     */
    public static class GetRequest<T> extends Thread {
        private final Api api;
        private final String url;
        private final Class<T> responseType;
        private final ApiCallback<T> callback;
        private final boolean noAuth;
        /**
         * Taken from api, so this thread uses the shared client and the shared Gson.
         */
        private final OkHttpClient httpClient;
        private final Gson gson;

        public GetRequest(Api api, String url, Class<T> responseType, ApiCallback<T> callback, boolean noAuth) {
            this.api = api;
            this.url = url;
            this.responseType = responseType;
            this.callback = callback;
            this.noAuth = noAuth;
            this.httpClient = api.httpClient;
            this.gson = api.gson;
        }

        @Override
        public void run() {
            // Same flow as sendJson's worker but with no body, and the token lookup is skipped
            // when noAuth is set.
            Request.Builder requestBuilder = new Request.Builder().url(url);
            if (!noAuth) {
                try {
                    api.addAuthHeader(requestBuilder);
                } catch (Exception e) {
                    if (callback != null) {
                        callback.onError();
                    }
                    return;
                }
            }
            requestBuilder.addHeader("X-TIMEZONE", DateTimeZone.getDefault().toString());
            Request req = requestBuilder.build();
            httpClient.newCall(req).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.e("ax", "api get error", e);
                    if (callback != null) {
                        callback.onError();
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if(response.code() >= 400) {
                        response.close();
                        if (callback != null) {
                            callback.onError();
                        }
                        return;
                    }
                    String body = null;
                    // The callback is used without a null check, and responseType goes straight to
                    // Gson, so this path expects both to be set. A parse failure or an exception
                    // from onSuccess logs the body and ends in onError.
                    try {
                        body = response.body().string();
                        callback.onSuccess(gson.fromJson(body, responseType));
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e("ax", "Error " + e);
                        if(body != null && body.length() > 0) {
                            Log.e("ax", body);
                        }
                        callback.onError();
                    }
                }
            });
        }
    }
}
