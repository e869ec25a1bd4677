/*
 * Exercises the main screen after sign-in: switching bottom-navigation tabs, the choice between
 * the support launcher and the team-chat speed dial, the realtime subscription, push-token
 * registration, and sending the device location to the server. http lets a test act as another
 * device against the same backend. shownTab reads the fragment that the navigation host currently
 * shows. The tests rely on shared static state (InMemoryCache, MainActivity.speedDial, the
 * PubnubHelper singleton), so each test sets the fields it depends on before signing in.
 */
package com.belsatro.activity;

import static com.belsatro.SignInSteps.signIn;
import static com.belsatro.activity.EventScreenSteps.settle;
import static host.AppStart.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.belsatro.models.User;
import com.belsatro.pubnub.PubnubHelper;
import com.belsatro.pubnub.PushNotificationService;
import com.belsatro.ui.account.AccountFragment;
import com.belsatro.ui.achievements.AchievementsFragment;
import com.belsatro.ui.events.EventsFragment;
import com.belsatro.ui.notifications.NotificationsFragment;
import com.belsatro.util.InMemoryCache;
import com.engiollc.belsatro.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.Gson;
import com.leinardi.android.speeddial.FabWithLabelView;

import io.intercom.android.sdk.Intercom;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /** Calls the backend stand-in as the named user, as another device would; returns the answer's body. */
    public static String http(String method, String path, String user, String json) {
        // Unlike EventScreenSteps.api, any status other than 200 fails the test, and I/O errors
        // become AssertionError, so callers need no throws clause.
        try {
            java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(backend().url() + path).openConnection();
            c.setRequestMethod(method);
            c.setRequestProperty("Authorization", "ServiceAPI " + user);
            if (json != null) {
                c.setDoOutput(true);
                c.getOutputStream().write(json.getBytes("UTF-8"));
            }
            assertEquals(200, c.getResponseCode());
            return new String(c.getInputStream().readAllBytes(), "UTF-8");
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    public static Fragment shownTab(MainActivity main) {
        // The primary navigation fragment of the host's child fragment manager is taken to be the
        // tab on screen.
        return main.navHostFragment.getChildFragmentManager().getPrimaryNavigationFragment();
    }

    @Test
    public void mainScreenTabsLocationRealtimeAndPushToken() throws Exception {
        // Cleared first, so the later check can only see a location that this test's simulated fix
        // produced.
        InMemoryCache.lastLocation = null;
        ActivityController<MainActivity> screen = signIn("sam@skyline.example", "Vendor#2");
        MainActivity main = screen.get();

        // Tabs
        BottomNavigationView nav = main.findViewById(R.id.nav_view);
        // tabs and ids are parallel arrays: selecting ids[i] must show an instance of tabs[i].
        // Events comes last, so the loop ends on the tab it started from.
        Class<?>[] tabs = {AchievementsFragment.class, NotificationsFragment.class, AccountFragment.class, EventsFragment.class};
        int[] ids = {R.id.navigation_achievements, R.id.navigation_notifications, R.id.navigation_account, R.id.navigation_events};
        // After sign-in the Events tab is shown first.
        assertTrue(waitFor(() -> shownTab(main) instanceof EventsFragment));
        for (int i = 0; i < ids.length; i++) {
            nav.setSelectedItemId(ids[i]);
            Class<?> tab = tabs[i];
            assertTrue(tab.getSimpleName(), waitFor(() -> tab.isInstance(shownTab(main))));
        }

        // A user without team chat gets the support launcher, not the speed dial
        assertEquals(View.GONE, MainActivity.speedDial.getVisibility());
        // This user has no team chat, so the support launcher is made visible and the speed dial
        // stays gone.
        assertEquals(Intercom.Visibility.VISIBLE, Intercom.client().launcherVisibility);

        // Realtime channel and push token
        assertTrue(waitFor(() -> PubnubHelper.getInstance().pubNub.getSubscribedChannels().contains("User|2")));
        // The token must both exist on the device and be stored for user 2 on the server;
        // getOrDefault keeps the check false, not throwing, until the token is registered.
        assertTrue(waitFor(() -> PushNotificationService.getPushToken(main) != null
                && backend.pushTokens.getOrDefault(2L, Collections.emptySet()).contains(PushNotificationService.getPushToken(main))));

        // The device's location goes with the next call
        assertTrue(waitFor(() -> main.locationClient != null));
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(38.9531);
        here.setLongitude(-77.4565);
        shadowOf(main.getSystemService(LocationManager.class)).simulateLocation(here);
        // The fix lands in InMemoryCache.lastLocation first; the server sees it only with a later
        // request.
        assertTrue(waitFor(() -> InMemoryCache.lastLocation != null));
        InMemoryCache.notifications.clear(); // the tab fetches only when nothing is cached, e.g. Sam has notifications
        nav.setSelectedItemId(R.id.navigation_notifications);
        // The notifications request carries the cached location, which the backend records for
        // user 2 as "latitude,longitude" text.
        assertTrue(waitFor(() -> "38.9531,-77.4565".equals(backend.locations.get(2L))));

        // Closed, the screen listens no more
        screen.pause().stop().destroy();
        InMemoryCache.lastLocation = null;
        // The fix is moved 120 s later (120_000_000_000 ns), so if a listener were still
        // registered this fix would not be dropped as too early.
        here.setElapsedRealtimeNanos(here.getElapsedRealtimeNanos() + 120_000_000_000L); // past the update interval
        shadowOf(main.getSystemService(LocationManager.class)).simulateLocation(here);
        // settle runs any pending callbacks, so a live listener would have set the cache before
        // the null check.
        settle();
        assertNull(InMemoryCache.lastLocation);
    }

    @Test
    public void locationTurnedOnFromThePromptStartsUpdates() throws Exception {
        LocationManager locations = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        // With location services off at sign-in, the screen must not start updates.
        shadowOf(locations).setLocationEnabled(false);
        MainActivity main = signIn("sam@skyline.example", "Vendor#2").get();
        settle();
        assertNull(main.locationClient);
        shadowOf(locations).setLocationEnabled(true);
        // The result is delivered directly with request code 1 and RESULT_OK after services were
        // turned on; updates must then start.
        main.onActivityResult(1, Activity.RESULT_OK, null);
        assertTrue(waitFor(() -> main.locationClient != null));
    }

    @Test
    public void teamChatUserGetsSpeedDial() throws Exception {
        MainActivity main = signIn("lee@skyline.example", "Vendor#3").get();
        // A team-chat user gets the speed dial, the support launcher is hidden, and the dial holds
        // two actions.
        assertEquals(View.VISIBLE, MainActivity.speedDial.getVisibility());
        assertEquals(Intercom.Visibility.GONE, Intercom.client().launcherVisibility);
        assertEquals(2, MainActivity.speedDial.getActionItems().size());

        ((FabWithLabelView) MainActivity.speedDial.findViewById(R.id.fab_team_messaging)).getFab().performClick();
        Activity chat = next();
        assertTrue(String.valueOf(chat), chat instanceof RocketTeamChatWebViewActivity);
    }

    @Test
    public void userWithRolesButNoOrganizationInfoHasNoTeamChat() {
        // An auth token plus roles without organization details are not enough: both useRocketChat
        // and hasUnreadRocketChat must be false.
        User u = new Gson().fromJson("{\"rocketchat_auth_token\":\"t\",\"user_roles\":[{\"organization_id\":2}]}", User.class);
        assertFalse(u.useRocketChat());
        assertFalse(u.hasUnreadRocketChat());
    }
}
