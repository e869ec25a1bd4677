/*
 * Tests the account tab of the main screen. Toggling the notification setting must be saved to the
 * backend's users/me record, and the password must change and change back. Logging out must remove
 * the push token, clear the cached state and the AWS session, and return to sign-in.
 * changePassword fills the three fields, clicks update and waits for a given status text, so each
 * call both acts and checks. The second test walks through each validation error, then five wrong
 * current passwords that lead to the attempt-limit message.
 */
package com.belsatro.ui.account;

import static com.belsatro.SignInSteps.signIn;
import static com.belsatro.activity.MainActivityTest.*;
import static host.AppStart.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.view.View;

import com.amazonaws.mobile.client.AWSMobileClient;
import com.belsatro.activity.AuthenticationActivity;
import com.belsatro.activity.MainActivity;
import com.belsatro.pubnub.PushNotificationService;
import com.belsatro.util.InMemoryCache;
import com.engiollc.belsatro.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountFragmentTest {
    static AccountFragment accountTab(MainActivity main) {
        ((BottomNavigationView) main.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_account);
        // Waits for the shown tab, since selecting the item does not swap the fragment at once.
        assertTrue(waitFor(() -> shownTab(main) instanceof AccountFragment));
        return (AccountFragment) shownTab(main);
    }

    static void changePassword(AccountFragment account, String current, String fresh, String confirm, String shown) {
        account.currentPassword.setText(current);
        account.newPassword.setText(fresh);
        account.confirmNewPassword.setText(confirm);
        account.updatePasswordButton.performClick();
        // The expected text is also the assertion message, so a failed wait names the status that
        // never appeared.
        assertTrue(shown, waitFor(() -> account.statusMessage.getVisibility() == View.VISIBLE
                && shown.equals(account.statusMessage.getText().toString())));
    }

    @Test
    public void toggleSavedPasswordChangedAndLogOut() throws Exception {
        MainActivity main = signIn("kim@harbor.example", "Vendor#4").get();
        assertTrue(waitFor(() -> !InMemoryCache.events.isEmpty()));
        AccountFragment account = accountTab(main);

        assertEquals("Notifications: ON", account.notificationSettingLabel.getText().toString());
        account.notificationSettingCheckbox.performClick();
        assertEquals("Notifications: OFF", account.notificationSettingLabel.getText().toString());
        // Each toggle is checked on the backend as well as on the label, by polling the users/me
        // JSON.
        assertTrue(waitFor(() -> http("GET", "/users/me/", "kim@harbor.example", null).contains("\"silence_notifications\":true")));
        account.notificationSettingCheckbox.performClick();
        assertTrue(waitFor(() -> http("GET", "/users/me/", "kim@harbor.example", null).contains("\"silence_notifications\":false")));

        changePassword(account, "Vendor#4", "Harbor#444", "Harbor#444", "Password updated.");
        // Success empties all three fields, and the joined text is "" only when each one is empty.
        assertEquals("", account.currentPassword.getText().toString() + account.newPassword.getText() + account.confirmNewPassword.getText());
        // Changes the password back, so the account again has the one this test signed in with.
        changePassword(account, "Harbor#444", "Vendor#4", "Vendor#4", "Password updated.");

        String token = PushNotificationService.getPushToken(main);
        // Waits until the token is registered, otherwise its absence after logout would prove
        // nothing.
        assertTrue(waitFor(() -> backend.pushTokens.getOrDefault(4L, Collections.emptySet()).contains(token)));
        account.logoutButton.performClick();
        Activity signInScreen = next();
        assertTrue(String.valueOf(signInScreen), signInScreen instanceof AuthenticationActivity);
        assertFalse(backend.pushTokens.get(4L).contains(token));
        assertNull(PushNotificationService.getPushToken(main));
        assertNull(InMemoryCache.currentUser);
        assertTrue(InMemoryCache.events.isEmpty());
        assertTrue(main.isFinishing());
        // Once the session is gone, asking AWSMobileClient for tokens must throw.
        assertThrows(Exception.class, () -> AWSMobileClient.getInstance().getTokens());
    }

    @Test
    public void passwordChangeErrors() throws Exception {
        AccountFragment account = accountTab(signIn("dana@northwind.example", "Controller#1").get());
        changePassword(account, "", "x", "x", "Please enter current password.");
        changePassword(account, "Controller#1", "", "", "Please enter new password.");
        changePassword(account, "Controller#1", "Northwind#11", "Northwind#12", "Passwords do not match.");
        // "short" matches its confirmation but must still be refused as an invalid password.
        changePassword(account, "Controller#1", "short", "short", "Invalid password.");
        // After five rejected current passwords, the next try gets the attempt-limit message even
        // with the right password.
        for (int i = 0; i < 5; i++) {
            changePassword(account, "Controller#9", "Northwind#11", "Northwind#11", "Invalid current password.");
        }
        changePassword(account, "Controller#1", "Northwind#11", "Northwind#11", "Attempt limit exceeded, please try after some time.");
    }
}
