// Stand-in for the AWS Mobile Client SDK's user-attributes task (Cognito sign-in): answers the signed-in
// user's attributes as a Map.
package com.amazonaws.mobile.client;

import com.amazonaws.mobile.client.internal.InternalCallback;

import java.util.Map;

public class AWSMobileClient$19 implements Runnable {
    private final AWSMobileClient client;
    private final InternalCallback<Map<String, String>> callback;

    public AWSMobileClient$19(AWSMobileClient client, InternalCallback<Map<String, String>> callback) {
        this.client = client;
        this.callback = callback;
    }

    @Override
    public void run() {
        Map<String, String> attributes;
        try {
            attributes = client.userAttributes();
        } catch (Exception e) {
            callback.onError(e);
            return;
        }
        callback.onResult(attributes);
    }
}
