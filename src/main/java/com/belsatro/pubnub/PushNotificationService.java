/*
 * Receives Firebase push messages and tokens for the app. Pushes that Intercom recognizes go to
 * the Intercom SDK, and the rest get the base service's handling. The current token is kept in
 * private shared preferences under push_token; when a new token arrives it is always sent to
 * Intercom, and if it differs from the stored one the old token is removed through Utils, the new
 * one stored, then registered.
 */
package com.belsatro.pubnub;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.belsatro.util.Utils;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import io.intercom.android.sdk.push.IntercomPushClient;

import java.util.Map;

public class PushNotificationService extends FirebaseMessagingService {
  public final IntercomPushClient intercomPushClient = new IntercomPushClient();

  public static void saveToken(Context ctx, String token) {
    SharedPreferences pref = ctx.getSharedPreferences("belsatro_pref", MODE_PRIVATE);
    SharedPreferences.Editor editor = pref.edit();
    editor.putString("push_token", token);
    // commit writes synchronously, so the token is stored before this method returns.
    editor.commit();
  }

  public static void clearToken(Context ctx) {
    SharedPreferences pref = ctx.getSharedPreferences("belsatro_pref", MODE_PRIVATE);
    SharedPreferences.Editor editor = pref.edit();
    editor.remove("push_token");
    editor.commit();
  }

  @Override
  public void onMessageReceived(RemoteMessage remoteMessage) {
    Map<String, String> data = remoteMessage.getData();
    if (intercomPushClient.isIntercomPush(data)) {
      intercomPushClient.handlePush(this.getApplication(), data);
    } else {
      super.onMessageReceived(remoteMessage);
    }
  }

  public static String getPushToken(Context ctx) {
    SharedPreferences pref = ctx.getSharedPreferences("belsatro_pref", MODE_PRIVATE);
    return pref.getString("push_token", null);
  }

  @Override
  public void onNewToken(String token) {
    super.onNewToken(token);
    Log.d("ax", "new token created");

    intercomPushClient.sendTokenToIntercom(getApplication(), token);

    String oldToken = PushNotificationService.getPushToken(getBaseContext());
    // An unchanged token skips re-registration, though Intercom still received it above.
    if (oldToken != null && token != null && oldToken.equals(token)) {
      return;
    }

    if (oldToken != null) {
      // The old token is unregistered before the new one overwrites it in preferences, since
      // afterwards it could no longer be read back.
      Utils.removePushToken(oldToken, null);
    }

    SharedPreferences pref = getBaseContext().getSharedPreferences("belsatro_pref", MODE_PRIVATE);
    SharedPreferences.Editor editor = pref.edit();
    editor.putString("push_token", token);
    editor.commit();

    Utils.addPushToken(token);
  }
}
