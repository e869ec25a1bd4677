/*
 * Drives a full password reset through the app's screens against the test backend. The test
 * requests a code from the reset screen and reads that code back from the captured log. It then
 * opens the reset link, has empty and mismatched new passwords refused, and signs in with the new
 * password. sentCode scans Robolectric's ShadowLog, so it only finds a code after the service has
 * logged one, and the test polls it with waitFor. The finally block sets the password back to the
 * one used before the test.
 */
package com.belsatro.activity;

import static com.belsatro.SignInSteps.*;
import static host.AppStart.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.amazonaws.mobile.client.AWSMobileClient;
import com.amazonaws.mobile.client.Callback;
import com.amazonaws.mobile.client.results.ForgotPasswordResult;
import com.belsatro.util.InMemoryCache;
import com.engiollc.belsatro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PasswordResetConfirmActivityTest {
    /** The last reset code the sign-in service sent to the user. */
    static String sentCode(String user) {
        String code = null;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg.startsWith("Password reset code for " + user + ": ")) {
                // Keeps the text after the last space, so "Password reset code for u: 123456"
                // yields "123456". A code containing a space would be cut short.
                code = item.msg.substring(item.msg.lastIndexOf(' ') + 1);
            }
        }
        return code;
    }

    @Test
    public void linkCodeSetsNewPassword() throws Exception {
        String user = "kim@harbor.example";
        backend();
        AWSMobileClient.getInstance().signOut();
        InMemoryCache.currentUser = null;
        // Clears the cached user and the confirm screen's static instance, so the flow starts
        // signed out with no confirm screen left from before.
        PasswordResetConfirmActivity.instance = null;
        try {
            Activity request = start(new Intent(RuntimeEnvironment.getApplication(), PasswordResetActivity.class).putExtra("username", user));
            ((com.belsatro.view.LoadingButtonView) request.findViewById(R.id.password_reset_btn)).button.performClick();
            assertTrue(waitFor(() -> sentCode(user) != null));

            // The link path ends in the code just read, so the confirm screen gets the code from
            // the link rather than from typing.
            start(LaunchActivityTest.link("https://app.service.example/reset-password/" + sentCode(user)));
            Activity confirm = next();
            assertTrue(String.valueOf(confirm), confirm instanceof PasswordResetConfirmActivity);
            submit(confirm, R.id.password_reset_confirm_btn, R.id.new_password, "", R.id.confrm_new_password, "");
            shows(confirm, "Please enter new password.");
            submit(confirm, R.id.password_reset_confirm_btn, R.id.new_password, "Harbor#2025", R.id.confrm_new_password, "Harbor#2024");
            shows(confirm, "Passwords do not match.");

            submit(confirm, R.id.password_reset_confirm_btn, R.id.new_password, "Harbor#2025", R.id.confrm_new_password, "Harbor#2025");
            Activity login = next();
            assertTrue(String.valueOf(login), login instanceof AuthenticationActivity);
            assertEquals(user, ((EditText) login.findViewById(R.id.login_username)).getText().toString());
            // The old password must now fail, which proves the reset really changed it.
            submit(login, R.id.login_btn, R.id.login_username, user, R.id.login_password, "Vendor#4");
            shows(login, "There was an error logging in. Please check your credentials and try again.");
            submit(login, R.id.login_btn, R.id.login_username, user, R.id.login_password, "Harbor#2025");
            Activity main = next();
            assertTrue(String.valueOf(main), main instanceof MainActivity);
            assertEquals(user, InMemoryCache.currentUser.email);
        } finally {
            // Both callbacks are empty, so cleanup errors are ignored and cannot replace a failure
            // from the try block.
            Callback<ForgotPasswordResult> ignore = new Callback<ForgotPasswordResult>() {
                @Override public void onResult(ForgotPasswordResult result) {}
                @Override public void onError(Exception e) {}
            };
            AWSMobileClient.getInstance().forgotPassword(user, ignore);
            // Requests a fresh code, then confirms the old password with it. sentCode picks the
            // newest logged code, so this relies on the second request's code being logged before
            // the call.
            AWSMobileClient.getInstance().confirmForgotPassword("Vendor#4", sentCode(user), ignore);
        }
    }
}
