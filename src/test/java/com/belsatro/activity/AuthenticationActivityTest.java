package com.belsatro.activity;

import static host.AppStart.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;

import com.amazonaws.mobile.client.AWSMobileClient;
import com.belsatro.util.InMemoryCache;
import com.belsatro.view.LoadingButtonView;
import com.engiollc.belsatro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AuthenticationActivityTest {
    /** Signs out and opens the app from the launcher as far as the sign-in screen. */
    static Activity signInScreen() throws Exception {
        backend();
        AWSMobileClient.getInstance().signOut();
        InMemoryCache.currentUser = null;
        SplashActivity.firstLaunch = true;
        assertTrue(start(launcherIntent()) instanceof LaunchActivity);
        assertTrue(next() instanceof SplashActivity);
        Activity login = next();
        assertTrue(String.valueOf(login), login instanceof AuthenticationActivity);
        return login;
    }

    /** Types the fields of a form and clicks its loading button. */
    static void submit(Activity screen, int button, int field1, String text1, int field2, String text2) {
        ((EditText) screen.findViewById(field1)).setText(text1);
        if (field2 != 0) {
            ((EditText) screen.findViewById(field2)).setText(text2);
        }
        ((LoadingButtonView) screen.findViewById(button)).button.performClick();
    }

    /** Signs in on the sign-in screen; the screen it opens. What that screen starts (a permission prompt) is dropped. */
    static Activity signIn(Activity login, String username, String password) throws Exception {
        submit(login, R.id.login_btn, R.id.login_username, username, R.id.login_password, password);
        Activity next = next();
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        return next;
    }

    /** Waits for the screen's status bar to show the message. */
    static void shows(Activity screen, String message) {
        TextView status = screen.findViewById(R.id.status_message);
        waitFor(() -> status.isShown() && message.equals(status.getText().toString()));
        assertEquals(message, status.isShown() ? status.getText().toString() : "(hidden)");
    }

    @Test
    public void signInChecksFieldsThenLoadsUser() throws Exception {
        Activity login = signInScreen();
        submit(login, R.id.login_btn, R.id.login_username, " ", R.id.login_password, "Vendor#2");
        shows(login, "Please enter your email address or phone number.");
        submit(login, R.id.login_btn, R.id.login_username, "sam@skyline.example", R.id.login_password, " ");
        shows(login, "Please enter a password.");
        submit(login, R.id.login_btn, R.id.login_username, "sam@skyline.example", R.id.login_password, "Vendor#3");
        shows(login, "There was an error logging in. Please check your credentials and try again.");
        assertTrue(((LoadingButtonView) login.findViewById(R.id.login_btn)).button.isEnabled());
        assertNull(InMemoryCache.currentUser);

        Activity main = signIn(login, " Sam@Skyline.example ", "Vendor#2");
        assertTrue(String.valueOf(main), main instanceof MainActivity);
        assertEquals("2", InMemoryCache.currentUser.id);
        assertEquals("sam@skyline.example", InMemoryCache.currentUser.email);
    }

    @Test
    public void phoneNumberSignsInAsItsUser() throws Exception {
        Activity main = signIn(signInScreen(), "(555) 010-0003", "Vendor#3");
        assertTrue(String.valueOf(main), main instanceof MainActivity);
        assertEquals("lee@skyline.example", InMemoryCache.currentUser.email);
    }
}
