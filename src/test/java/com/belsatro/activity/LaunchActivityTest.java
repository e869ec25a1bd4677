/*
 * Checks where LaunchActivity sends incoming intents: password-reset links over https and over the
 * app's own scheme, a link that arrives after the main screen was destroyed, and a push tap that
 * carries an event id. Each test starts one activity through AppStart and takes the one it
 * launched with next(). The assertions therefore concern which screen follows and what that screen
 * received.
 */
package com.belsatro.activity;

import static com.belsatro.SignInSteps.*;
import static host.AppStart.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.belsatro.util.InMemoryCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {
    /** The link as Android delivers it: resolved through the manifest's intent filters. */
    static Intent link(String url) {
        // Resolving the intent through the package manager, instead of naming a class, proves the
        // manifest's filters accept the URL; the BROWSABLE category is added because links from a
        // browser carry it.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        // A URL that no filter accepts fails here, with the URL as the message.
        assertNotNull(url, info);
        return intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
    }

    @Test
    public void resetLinkOpensConfirmScreenWithItsCode() throws Exception {
        backend();
        // No user is cached as signed in, so the link must reach the confirm screen without a
        // session.
        InMemoryCache.currentUser = null;
        for (String url : new String[] {"https://app.service.example/reset-password/314159", "belsatro://reset-password/314159"}) {
            // Both static fields are cleared on every pass, so the second URL cannot pass on
            // values left by the first.
            PasswordResetConfirmActivity.instance = null;
            PasswordResetConfirmActivity.pendingResetCode = null;
            Intent intent = link(url);
            assertEquals(LaunchActivity.class.getName(), intent.getComponent().getClassName());
            Activity launch = start(intent);
            Activity confirm = next();
            assertTrue(String.valueOf(confirm), confirm instanceof PasswordResetConfirmActivity);
            assertEquals("314159", confirm.getIntent().getStringExtra("code"));
            assertEquals("314159", PasswordResetConfirmActivity.pendingResetCode);
            // After forwarding the code, the launch screen must finish itself.
            assertTrue(launch.isFinishing());
        }
    }

    @Test
    public void resetLinkOpensOnceTheMainScreenIsClosed() throws Exception {
        // The main screen is paused, stopped and destroyed first, so the link arrives with no main
        // screen alive.
        signIn("sam@skyline.example", "Vendor#2").pause().stop().destroy();
        PasswordResetConfirmActivity.instance = null;
        start(link("belsatro://reset-password/271828"));
        Activity confirm = next();
        assertTrue(String.valueOf(confirm), confirm instanceof PasswordResetConfirmActivity);
    }

    @Test
    public void pushTapOpensItsEventWhenSignedIn() throws Exception {
        Activity main = signIn("sam@skyline.example", "Vendor#2").get();
        assertTrue(String.valueOf(main), main instanceof MainActivity);

        // The event id travels as a string extra on the launcher intent, and the opened screen
        // must load event 101 from it.
        start(launcherIntent().putExtra("eventID", "101"));
        Activity event = next();
        assertTrue(String.valueOf(event), event instanceof EventActivity);
        EventActivity screen = (EventActivity) event;
        // currentEvent is filled asynchronously, so it is polled before its id is compared.
        assertTrue(waitFor(() -> screen.currentEvent != null));
        assertEquals(101, screen.currentEvent.id);
    }
}
