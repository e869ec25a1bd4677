// Stand-in for the AWS Mobile Client SDK's sign-out options (Cognito sign-in); no options are used.
package com.amazonaws.mobile.client;

public class SignOutOptions {
    public static Builder builder() {
        return new Builder();
    }

    /**
     * This builder offers no options. The SDK's builder can set signOutGlobally and
     * invalidateTokens.
     */
    public static class Builder {
        public SignOutOptions build() {
            return new SignOutOptions();
        }
    }
}
