// Stand-in for the AWS Mobile Client SDK's result callback (Cognito sign-in).
package com.amazonaws.mobile.client;

public interface Callback<R> {
    void onResult(R result);

    void onError(Exception e);
}
