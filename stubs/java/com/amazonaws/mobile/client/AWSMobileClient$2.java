// Stand-in for the AWS Mobile Client SDK's initialise task (Cognito sign-in): answers whether a user is
// signed in on this client.
package com.amazonaws.mobile.client;

import android.content.Context;

import com.amazonaws.mobile.client.internal.InternalCallback;
import com.amazonaws.mobile.config.AWSConfiguration;

public class AWSMobileClient$2 implements Runnable {
    private final AWSMobileClient client;
    private final InternalCallback<UserStateDetails> callback;

    /**
     * Ignores configuration and context, which the SDK's initialise reads its settings from.
     */
    public AWSMobileClient$2(AWSMobileClient client, InternalCallback<UserStateDetails> callback,
                             AWSConfiguration configuration, Context context) {
        this.client = client;
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.onResult(new UserStateDetails(client.signedInUsername() != null ? UserState.SIGNED_IN : UserState.SIGNED_OUT));
    }
}
