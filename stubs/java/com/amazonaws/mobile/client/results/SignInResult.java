// Stand-in for the AWS Mobile Client SDK's sign-in result (Cognito sign-in).
package com.amazonaws.mobile.client.results;

public class SignInResult {
    public final SignInState signInState;

    public SignInResult(SignInState signInState) {
        this.signInState = signInState;
    }
}
