/*
 * Shared start-up for the app's UI tests. signInScreen resets the signed-in user and the in-memory
 * caches, then walks the launcher, splash and sign-in screens in order. signIn builds on it: it
 * types the credentials, catches the main screen's intent and starts that screen with a
 * Robolectric controller. submit and shows fill in a form and wait for its status message.
 */
package com.belsatro;

import static host.AppStart.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.amazonaws.mobile.client.AWSMobileClient;
import com.belsatro.activity.AuthenticationActivity;
import com.belsatro.activity.LaunchActivity;
import com.belsatro.activity.MainActivity;
import com.belsatro.activity.SplashActivity;
import com.belsatro.util.InMemoryCache;
import com.belsatro.view.LoadingButtonView;
import com.engiollc.belsatro.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Shared steps of the tests: reach the sign-in screen from a fresh start, sign in, fill in a form. */
public class SignInSteps {
    /** Signs out, clears the app's cached user and lists, and opens the app from the launcher as far as the sign-in screen. */
    public static Activity signInScreen() throws Exception {
        backend();
        AWSMobileClient.getInstance().signOut();
        // The caches are static, so a user, list or scroll position left by an earlier test would
        // otherwise appear on this start.
        InMemoryCache.currentUser = null;
        InMemoryCache.events.clear();
        InMemoryCache.eventsNextPageUrl = null;
        InMemoryCache.eventScrollPosition = 0;
        InMemoryCache.notifications.clear();
        InMemoryCache.notificationsNextPageUrl = null;
        InMemoryCache.notificationScrollPosition = 0;
        SplashActivity.firstLaunch = true;
        assertTrue(start(launcherIntent()) instanceof LaunchActivity);
        assertTrue(next() instanceof SplashActivity);
        Activity login = next();
        // If the sign-in screen is not reached, the message names the activity that was.
        assertTrue(String.valueOf(login), login instanceof AuthenticationActivity);
        return login;
    }

    /**
     * Signs in on a fresh sign-in screen with location allowed, so the main screen asks for nothing; the main
     * screen, started, with nothing left in the started-activity queue.
     */
    public static ActivityController<MainActivity> signIn(String username, String password) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Location is granted before sign-in, so the main screen finds it already allowed.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        submit(signInScreen(), R.id.login_btn, R.id.login_username, username, R.id.login_password, password);
        // The main screen's intent is not recorded at once, so this waits for it before taking it.
        assertTrue(waitFor(() -> shadowOf(app).peekNextStartedActivity() != null));
        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // setup runs the activity through create, start and resume with the captured intent.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, main).setup();
        // Clearing the queue means later checks of started screens see only what the test does
        // next.
        shadowOf(app).clearNextStartedActivities();
        return controller;
    }

    /** Types the fields of a form and clicks its loading button. */
    public static void submit(Activity screen, int button, int field1, String text1, int field2, String text2) {
        ((EditText) screen.findViewById(field1)).setText(text1);
        // Passing 0 as the second field leaves it untouched, for one-field forms.
        if (field2 != 0) {
            ((EditText) screen.findViewById(field2)).setText(text2);
        }
        ((LoadingButtonView) screen.findViewById(button)).button.performClick();
    }

    /** Waits for the screen's status bar to show the message. */
    public static void shows(Activity screen, String message) {
        TextView status = screen.findViewById(R.id.status_message);
        waitFor(() -> status.isShown() && message.equals(status.getText().toString()));
        // If the wait ends with the bar hidden, the failure shows "(hidden)" instead of stale
        // text.
        assertEquals(message, status.isShown() ? status.getText().toString() : "(hidden)");
    }
}
