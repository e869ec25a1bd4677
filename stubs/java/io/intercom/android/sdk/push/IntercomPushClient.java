// Stand-in for the Intercom support-chat SDK's push client: a push whose data has "receiver" =
// "intercom" is a new support message, counted as unread on the client.
package io.intercom.android.sdk.push;

import android.app.Application;

import io.intercom.android.sdk.Intercom;

import java.util.Map;

public class IntercomPushClient {
    public boolean isIntercomPush(Map<String, String> data) {
        return "intercom".equals(data.get("receiver"));
    }

    public void handlePush(Application application, Map<String, String> data) {
        Intercom.client().pushMessageArrived();
    }

    public void sendTokenToIntercom(Application application, String token) {
        Intercom.client().pushTokenArrived(token);
    }
}
