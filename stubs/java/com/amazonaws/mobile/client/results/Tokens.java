// Stand-in for the AWS Mobile Client SDK's session tokens (Cognito sign-in).
package com.amazonaws.mobile.client.results;

/**
 * Only an access token is held here. The SDK's Tokens also carries an ID token and a refresh
 * token.
 */
public class Tokens {
    private final Token accessToken;

    public Tokens(Token accessToken) {
        this.accessToken = accessToken;
    }

    public Token getAccessToken() {
        return accessToken;
    }
}
