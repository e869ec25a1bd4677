package com.belsatro.api;

import android.util.Log;

import com.google.gson.Gson;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.joda.time.DateTimeZone;

/**
 * The GET request thread of {@link Api#getWithAuthFlag}; callers that already hold a full URL,
 * such as a list's next page, start it directly.
 */
public class Api$1<T> extends Thread {
    private final Api api;
    private final String url;
    private final Class<T> responseType;
    private final ApiCallback<T> callback;
    private final boolean noAuth;
    private final OkHttpClient httpClient;
    private final Gson gson;

    public Api$1(Api api, String url, Class<T> responseType, ApiCallback<T> callback, boolean noAuth) {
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
        // Sends the device's default zone ID, for example "Europe/Paris".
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
                // Any status of 400 or above gives onError without reading the body.
                if(response.code() >= 400) {
                    response.close();
                    if (callback != null) {
                        callback.onError();
                    }
                    return;
                }
                String newstr = null;
                // The catch also covers exceptions thrown inside onSuccess, so onError can
                // follow onSuccess; a non-empty body is logged to help diagnose parse
                // failures.
                try {
                    newstr = response.body().string();
                    callback.onSuccess(gson.fromJson(newstr, responseType));
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("ax", "Error " + e);
                    if(newstr != null && newstr.length() > 0) {
                        Log.e("ax", newstr);
                    }
                    callback.onError();
                }
            }
        });
    }
}
