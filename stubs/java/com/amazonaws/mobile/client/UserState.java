// Stand-in for the AWS Mobile Client SDK's user state (Cognito sign-in).
package com.amazonaws.mobile.client;

/**
 * Only two states exist here. The SDK's enum also has GUEST, UNKNOWN and states for invalid
 * tokens.
 */
public enum UserState {
    SIGNED_IN,
    SIGNED_OUT
}
