/*
 * Static helpers used across the app: keyboard, status bar and permission handling, text and
 * contact formatting, sound playback, and file upload and copying. It also holds thin wrappers
 * that post event, video-call and push-token requests through Api.instance. Most methods are
 * independent of one another. requestMissingPermissions stamps lastPermissionRequestTime, and
 * UserAttributesThread runs an AWSMobileClient call on its own thread.
 */
package com.belsatro.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.amazonaws.mobile.client.AWSMobileClient;
import com.amazonaws.mobile.client.AWSMobileClient$19;
import com.amazonaws.mobile.client.internal.InternalCallback;
import com.amazonaws.util.IOUtils;
import com.belsatro.api.Api;
import com.belsatro.api.ApiCallback;
import com.belsatro.api.responseobjects.CreateVideoCallResponse;
import com.belsatro.api.responseobjects.EmptyResponse;
import com.belsatro.api.responseobjects.EventStatusResponse;
import com.belsatro.models.Event;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.Seconds;

import io.intercom.android.sdk.Intercom;

public class Utils {

  public static void hideKeyboard(Activity activity) {
    // The content view supplies a window token for the input method; if the activity has no
    // content view, nothing is hidden.
    View view = activity.findViewById(android.R.id.content);
    if (view != null) {
      InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
      imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
  }

  public static Spanned formatHtml(String input) {
    // Newlines become <br/> first because HTML parsing would otherwise collapse them into spaces.
    return Html.fromHtml(input.replaceAll("\n", "<br/>"), Html.FROM_HTML_MODE_COMPACT);
  }

  public static boolean isBlank(String input) {
    return input == null || input.trim().equals("");
  }

  public static void setStatusBarColor(Activity activity, int colorId, boolean dark) {
    Window window = activity.getWindow();
    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
    window.setStatusBarColor(ContextCompat.getColor(activity, colorId));

    // The light-status-bar flag gives dark icons for light colors; either call replaces every
    // other system UI visibility flag.
    if (dark) {
      window.getDecorView().setSystemUiVisibility(
          View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    } else {
      window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
    }
  }

  public static boolean requestMissingPermissions(Activity activity, int requestCode, String... permissions) {
    List<String> requestPermissions = new ArrayList<>();

    for (int i = 0; i < permissions.length; i++) {
      if (ContextCompat.checkSelfPermission(activity, permissions[i]) != PackageManager.PERMISSION_GRANTED) {
        requestPermissions.add(permissions[i]);
      }
    }

    // Only the permissions not yet granted are requested, and the request time is stamped only
    // when a request is made.
    if (requestPermissions.size() > 0) {
      Utils.lastPermissionRequestTime = System.currentTimeMillis();
      ActivityCompat.requestPermissions(
          activity,
          requestPermissions.toArray(new String[requestPermissions.size()]),
          requestCode
      );
    }

    // True only when nothing had to be requested, including an empty permissions list; when a
    // request is made, the result is false.
    return requestPermissions.size() == 0;
  }

  public static long lastPermissionRequestTime;

  public static String formatTimeDifference(DateTime t1, DateTime t2) {
    // Example: 3725 seconds gives 1 hour, 2 minutes and 5 seconds, so "1:02:05"; if t2 is before
    // t1 the result is "-1:02:05". Hours are not padded and can exceed 23.
    int diff = Seconds.secondsBetween(t1, t2).getSeconds();
    String sign = "";

    if (diff < 0) {
      diff *= -1;
      sign = "-";
    }

    int hours = diff / (60 * 60);
    diff -= hours * 60 * 60;
    int minutes = diff / 60;
    diff -= minutes * 60;

    return sign + hours + ":" + String.format("%02d", minutes) + ":" + String.format("%02d", diff);
  }

  public static String normalizeContact(String value) {
    if (value == null) {
      return value;
    }

    // Anything with @ is treated as an email and is only trimmed and lowercased.
    if (value.contains("@")) {
      value = value.trim().toLowerCase();
    } else {
      // Phone numbers keep their digits, get a leading 1 if shorter than 11 digits, then a plus:
      // "(555) 123-4567" becomes "+15551234567".
      value = value.replaceAll("[^0-9]", "");

      if (value.length() < 11) {
        value = "1" + value;
      }

      value = "+" + value;
    }

    return value;
  }

  public static void playRawSound(String name, Context context) {
    if (name == null) {
      return;
    }

    // The name must contain a dot; the part before the first one is the raw resource name, so
    // "ding.mp3" looks up the raw resource ding.
    name = name.substring(0, name.indexOf('.'));
    int rawId = context.getResources().getIdentifier(
        name,
        "raw", context.getPackageName()
    );
    MediaPlayer mp = new MediaPlayer();
    mp.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
    try (AssetFileDescriptor afd = context.getResources().openRawResourceFd(rawId)) {
      mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
      mp.prepare();
    } catch (IOException e) {
      e.printStackTrace();
      // A player that failed to load is released here, since it never reaches the completion
      // listener.
      mp.release();
      return;
    }
    // The player is released once the sound has played.
    mp.setOnCompletionListener(MediaPlayer::release);
    mp.start();
  }

  public static int uploadFile(String path, String url) throws IOException {
    HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();

    // Streams the file as the PUT body and returns the HTTP status code without checking it, so
    // callers must test for success themselves; failures to connect or read throw IOException.
    con.setRequestMethod("PUT");
    con.setDoOutput(true);
    con.setRequestProperty("Content-Type", "");

    try (FileInputStream fis = new FileInputStream(path)) {
      IOUtils.copy(fis, con.getOutputStream());
    }

    return con.getResponseCode();
  }

  public static Uri getResourceUri(int resourceId, Context context) {
    return Uri.parse(
        "android.resource://"
        + context.getPackageName()
        + "/"
        + resourceId
    );
  }

  public static String joinQuoted(Collection<String> strings) {
    String output = "";

    for (String s : strings) {
      // Each string is wrapped in double quotes with a trailing comma, and the last comma is cut
      // off: a and b give "a","b", and an empty collection gives an empty string.
      output += "\"" + s + "\",";
    }

    if (output.length() > 0) {
      return output.substring(0, output.length() - 1);
    } else {
      return output;
    }
  }

  /**
   * Starts a video call on the event; the answer carries the room token.
   */
  public static void createVideoCall(long eventId, ApiCallback<CreateVideoCallResponse> callback) {
    Api.instance.post("/events/" + eventId + "/video_calls/", null, CreateVideoCallResponse.class, callback);
  }

  /**
   * Sends the status under the names Event.getStatus reads back.
   */
  public static void setEventStatus(long eventId, Event.EventStatus status, ApiCallback<EventStatusResponse> callback) {
    // Any status other than ACTIVE or COMPLETE is sent as checkout.
    String value = "checkout";
    if (status == Event.EventStatus.ACTIVE) {
      value = "checkin";
    } else if (status == Event.EventStatus.COMPLETE) {
      value = "checkout_complete";
    }
    Map<String, Object> params = new HashMap<>();
    params.put("status", value);
    Api.instance.post("/events/" + eventId + "/status/", params, EventStatusResponse.class, callback);
  }

  /**
   * Copies the picked content into the cache dir under its display name, so the extension
   * still tells the content type. Returns the copy's path, or null if it can't be read.
   */
  public static String copyToCache(Context context, Uri uri) {
    String name = null;
    // The display name is taken when the provider gives one; query errors are ignored, and the
    // code falls through to the MIME-type name.
    try (Cursor cursor = context.getContentResolver().query(uri, new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null)) {
      if (cursor != null && cursor.moveToFirst()) {
        name = cursor.getString(0);
      }
    } catch (Exception e) {
    }
    if (name == null) {
      String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(context.getContentResolver().getType(uri));
      // Without a display name, the copy is called media plus an extension from the MIME type,
      // such as media.jpg for image/jpeg.
      name = "media" + (ext != null ? "." + ext : "");
    }
    // One folder per copy, so picks with the same name don't overwrite each other.
    File dir = new File(context.getCacheDir(), "picked" + System.nanoTime());
    dir.mkdirs();
    // Only the last path segment of the name is used, so the file always lands directly in dir.
    File file = new File(dir, new File(name).getName());
    try (InputStream in = context.getContentResolver().openInputStream(uri);
         OutputStream out = new FileOutputStream(file)) {
      IOUtils.copy(in, out);
    } catch (Exception e) {
      // Any failure to open or copy the stream returns null; the created folder is left in place.
      return null;
    }
    return file.getAbsolutePath();
  }

  /**
   * Unregisters the push token. The callback, when given, hears success and error alike.
   */
  public static void removePushToken(String pushToken, ApiCallback callback) {
    Map<String, Object> params = new HashMap<>();
    params.put("token", pushToken);
    Api.instance.post("/users/me/push_tokens/remove/", params, EmptyResponse.class, callback);
  }

  /**
   * Registers the push token; the answer is not read.
   */
  public static void addPushToken(String pushToken) {
    Map<String, Object> params = new HashMap<>();
    params.put("token", pushToken);
    Api.instance.post("/users/me/push_tokens/", params, null, null);
  }

  /**
   * Records a usage event.
   */
  public static void logEvent(String name) {
    Intercom.client().logEvent(name);
  }

  /**
   * Runs AWSMobileClient work off the caller's thread through InternalCallback.await; any
   * exception is printed and the thread ends.
   */
  public static class UserAttributesThread extends Thread {

    @Override
    public void run() {
      try {
        AWSMobileClient instance = AWSMobileClient.getInstance();
        InternalCallback callback = new InternalCallback<>(null);
        callback.await(new AWSMobileClient$19(instance, callback));
      } catch (Exception e) {
        e.printStackTrace();
      }

    }
  }
}
