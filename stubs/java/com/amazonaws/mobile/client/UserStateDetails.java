// Stand-in for the AWS Mobile Client SDK's user state details (Cognito sign-in).
package com.amazonaws.mobile.client;

public class UserStateDetails {
    public final UserState userState;

    public UserStateDetails(UserState userState) {
        this.userState = userState;
    }

    public UserState getUserState() {
        return userState;
    }
}
