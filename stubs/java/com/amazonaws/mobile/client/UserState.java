// Stand-in for the AWS Mobile Client SDK's user state (Cognito sign-in); callers read SIGNED_IN as ordinal 0.
package com.amazonaws.mobile.client;

public enum UserState {
    SIGNED_IN,
    SIGNED_OUT
}
