// Stand-in for the AWS Mobile Client SDK's sign-in state (Cognito sign-in). This stand-in only ever
// reaches DONE.
package com.amazonaws.mobile.client.results;

/**
 * The SDK's enum also has challenge states, such as NEW_PASSWORD_REQUIRED and SMS_MFA.
 */
public enum SignInState {
    DONE
}
