/*
 * Tests the splash screen's version check against the test backend. Each test overwrites the
 * seeded mobile_version record with chosen latest and minimum versions. The splash screen then
 * shows a required-update block, shows a suggested-update prompt, or goes straight on. versions
 * saves a deep copy of the record, and restoreVersions puts it back after each test so the changed
 * answers don't carry over. splash signs out first, so startup leads to the sign-in screen unless
 * a test signs in itself.
 */
package com.belsatro.activity;

import static com.belsatro.SignInSteps.*;
import static host.AppStart.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.amazonaws.mobile.client.AWSMobileClient;
import com.belsatro.util.InMemoryCache;
import com.engiollc.belsatro.R;
import com.google.gson.JsonObject;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    /**
     * Holds the backend's mobile_version record as it was before the test changed it. It stays
     * null when versions was never called, and then nothing is restored.
     */
    JsonObject seeded;

    /** Sets the versions the backend's /mobile_version/latest/ answers, for a fresh start of the app. */
    void versions(String latest, String requiredMin) throws Exception {
        JsonObject version = backend().seed.getAsJsonObject("mobile_version");
        // A deep copy is required because the next two lines edit the same JsonObject in place. A
        // plain reference would be restored with the edited values.
        seeded = version.deepCopy();
        version.addProperty("latest_version_android", latest);
        version.addProperty("required_min_version_android", requiredMin);
        // Clearing the cached user and setting firstLaunch makes the splash screen run its startup
        // path as on a fresh start of the app.
        InMemoryCache.currentUser = null;
        SplashActivity.firstLaunch = true;
    }

    Activity splash(String latest, String requiredMin) throws Exception {
        AWSMobileClient.getInstance().signOut();
        versions(latest, requiredMin);
        return start(new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class));
    }

    @After
    public void restoreVersions() throws Exception {
        if (seeded != null) {
            backend().seed.add("mobile_version", seeded);
        }
    }

    static boolean shown(Activity screen, int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void requiredUpdateStopsStartupAndOpensStore() throws Exception {
        Activity splash = splash("4.0", "3.14.0.1");
        assertTrue(waitFor(() -> shown(splash, R.id.required_update_wrapper)));
        assertFalse(shown(splash, R.id.suggested_update_wrapper));
        assertTrue(shown(splash, R.id.black_overlay));
        // No next screen may be started while the required update is shown, so startup stops here.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());

        splash.findViewById(R.id.required_update_button).performClick();
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The button starts a VIEW intent aimed at the com.android.vending package and finishes
        // the splash screen behind it.
        assertEquals("com.android.vending", store.getPackage());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void suggestedUpdateNoGoesOnToSignIn() throws Exception {
        Activity splash = splash("3.14.0.1", "3.14");
        assertTrue(waitFor(() -> shown(splash, R.id.suggested_update_wrapper)));
        assertFalse(shown(splash, R.id.required_update_wrapper));

        splash.findViewById(R.id.suggested_update_no).performClick();
        // Idles the main looper for two seconds of virtual time after the click, so any delayed
        // step has run before the sign-in screen is expected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Activity login = next();
        assertTrue(String.valueOf(login), login instanceof AuthenticationActivity);
        assertFalse(shown(splash, R.id.black_overlay));
    }

    @Test
    public void unreadableVersionAnswerDoesNotBlockStartup() throws Exception {
        // Versions that cannot be read must not show either update prompt, and startup goes on to
        // sign-in.
        Activity splash = splash("3.x", "3.x");
        Activity login = next();
        assertTrue(String.valueOf(login), login instanceof AuthenticationActivity);
        assertFalse(shown(splash, R.id.required_update_wrapper) || shown(splash, R.id.suggested_update_wrapper));
    }

    @Test
    public void currentVersionGoesOnToMainWhenSignedIn() throws Exception {
        // Signs in first and does not sign out. versions then clears the cached user, so reaching
        // MainActivity with this email shows that startup restores the user from the still-active
        // session.
        signIn("sam@skyline.example", "Vendor#2");
        versions("3.14", "3.13.9");
        // The launcher intent must lead to SplashActivity first, then to MainActivity.
        start(launcherIntent());
        assertTrue(next() instanceof SplashActivity);
        Activity main = next();
        assertTrue(String.valueOf(main), main instanceof MainActivity);
        assertEquals("sam@skyline.example", InMemoryCache.currentUser.email);
    }
}
