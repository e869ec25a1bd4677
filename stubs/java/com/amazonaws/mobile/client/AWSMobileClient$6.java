// Stand-in for the AWS Mobile Client SDK's sign-in task (Cognito sign-in): checks username and password
// against the accounts and signs the user in on this client.
package com.amazonaws.mobile.client;

import com.amazonaws.mobile.client.internal.InternalCallback;
import com.amazonaws.mobile.client.results.SignInResult;

import java.util.Map;

public class AWSMobileClient$6 implements Runnable {
    private final AWSMobileClient client;
    private final String username;
    private final String password;
    private final InternalCallback<SignInResult> callback;

    /**
     * Client metadata and validation data are dropped here, whereas the SDK sends them with the
     * Cognito sign-in request.
     */
    public AWSMobileClient$6(AWSMobileClient client, String username, Map<String, String> clientMetadata,
                             String password, Map<String, String> validationData,
                             InternalCallback<SignInResult> callback) {
        this.client = client;
        this.username = username;
        this.password = password;
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            client.signIn(username, password);
        } catch (Exception e) {
            callback.onError(e);
            return;
        }
        callback.onResult(new SignInResult(client.signInState));
    }
}
