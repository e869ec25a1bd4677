// Stand-in for the AWS Mobile Client SDK's forgot-password result (Cognito sign-in); callers read nothing from it.
package com.amazonaws.mobile.client.results;

/**
 * This class is empty in this stub. The SDK's result carries a state and the details of where the
 * code was sent.
 */
public class ForgotPasswordResult {
}
