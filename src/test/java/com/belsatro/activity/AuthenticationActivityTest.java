/*
 * UI tests of sign-in. Missing fields and a failed login leave no user cached and the button
 * usable. A valid login then reaches the main screen and caches the user, and a phone number signs
 * in as the account it belongs to.
 */
package com.belsatro.activity;

import static com.belsatro.SignInSteps.*;
import static host.AppStart.*;
import static org.junit.Assert.*;

import android.app.Activity;

import com.belsatro.util.InMemoryCache;
import com.belsatro.view.LoadingButtonView;
import com.engiollc.belsatro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AuthenticationActivityTest {
    @Test
    public void signInChecksFieldsThenLoadsUser() throws Exception {
        Activity login = signInScreen();
        // A username made only of spaces counts as missing.
        submit(login, R.id.login_btn, R.id.login_username, " ", R.id.login_password, "Vendor#2");
        shows(login, "Please enter your email address or phone number.");
        submit(login, R.id.login_btn, R.id.login_username, "sam@skyline.example", R.id.login_password, " ");
        shows(login, "Please enter a password.");
        submit(login, R.id.login_btn, R.id.login_username, "sam@skyline.example", R.id.login_password, "Vendor#3");
        shows(login, "There was an error logging in. Please check your credentials and try again.");
        // After a refused login the button is usable again for another try.
        assertTrue(((LoadingButtonView) login.findViewById(R.id.login_btn)).button.isEnabled());
        assertNull(InMemoryCache.currentUser);

        // Surrounding spaces and capitals are accepted; the cached email is the trimmed,
        // lower-case form.
        submit(login, R.id.login_btn, R.id.login_username, " Sam@Skyline.example ", R.id.login_password, "Vendor#2");
        Activity main = next();
        assertTrue(String.valueOf(main), main instanceof MainActivity);
        assertEquals("2", InMemoryCache.currentUser.id);
        assertEquals("sam@skyline.example", InMemoryCache.currentUser.email);
    }

    @Test
    public void phoneNumberSignsInAsItsUser() throws Exception {
        // The phone number resolves to its account's email.
        Activity main = signIn("(555) 010-0003", "Vendor#3").get();
        assertTrue(String.valueOf(main), main instanceof MainActivity);
        assertEquals("lee@skyline.example", InMemoryCache.currentUser.email);
    }
}
