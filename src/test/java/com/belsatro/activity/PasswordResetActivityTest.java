/*
 * Walks the forgot-password flow from the sign-in screen. The username typed there is carried into
 * the reset screen. A blank or unknown contact is refused with a message. A known email or phone
 * returns the user to sign-in with a message that names the channel used.
 */
package com.belsatro.activity;

import static com.belsatro.SignInSteps.*;
import static host.AppStart.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.widget.EditText;

import com.engiollc.belsatro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PasswordResetActivityTest {
    @Test
    public void resetRequestChecksFieldAndReportsOnSignIn() throws Exception {
        Activity login = signInScreen();
        ((EditText) login.findViewById(R.id.login_username)).setText("Lee@Skyline.example");
        login.findViewById(R.id.login_forgot_password).performClick();
        Activity reset = next();
        assertTrue(String.valueOf(reset), reset instanceof PasswordResetActivity);
        assertEquals("Lee@Skyline.example", ((EditText) reset.findViewById(R.id.password_reset_email)).getText().toString());

        // A field holding only spaces counts as empty.
        submit(reset, R.id.password_reset_btn, R.id.password_reset_email, "  ", 0, null);
        shows(reset, "Please enter your email address or phone number.");
        submit(reset, R.id.password_reset_btn, R.id.password_reset_email, "nobody@skyline.example", 0, null);
        // An unknown contact leaves the reset screen open with the error shown.
        shows(reset, "There was an error resetting your password, please check the email or phone number entered and try again.");
        assertFalse(reset.isFinishing());

        // Case and a trailing space differ from the stored address, yet the reset succeeds, and
        // the contact kept is lowercased and trimmed.
        submit(reset, R.id.password_reset_btn, R.id.password_reset_email, "Lee@Skyline.example ", 0, null);
        // Success closes the reset screen, and the message then appears on the sign-in screen.
        assertTrue(waitFor(reset::isFinishing));
        shows(login, "Please check your email to reset your password!");
        assertEquals("lee@skyline.example", PasswordResetActivity.lastResetContact);

        login.findViewById(R.id.login_forgot_password).performClick();
        // A phone number is accepted as the contact too, and the message then names the phone.
        submit(next(), R.id.password_reset_btn, R.id.password_reset_email, "555-010-0003", 0, null);
        shows(login, "Please check your phone to reset your password!");
    }
}
