// Stand-in for the AWS Mobile Client SDK's sign-in state (Cognito sign-in). The app reads ordinal 7 as
// finished; this stand-in only ever reaches DONE, and the constants before it only hold that position.
package com.amazonaws.mobile.client.results;

public enum SignInState {
    STEP_0, STEP_1, STEP_2, STEP_3, STEP_4, STEP_5, STEP_6,
    DONE
}
