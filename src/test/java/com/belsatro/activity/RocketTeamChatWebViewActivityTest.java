/*
 * Checks the team-chat screen from message to leaving. A message published to the user's channel
 * on the test backend marks team chat unread. The speed-dial entry then opens the chat screen,
 * which loads an embedded URL behind a loading view until the page calls the JavaScript bridge,
 * and pausing the screen clears the unread flag. The chat activity is built with an
 * ActivityController from the intent the main screen queued, so the test drives its lifecycle
 * directly.
 */
package com.belsatro.activity;

import static com.belsatro.SignInSteps.signIn;
import static com.belsatro.activity.EventScreenSteps.*;
import static host.AppStart.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.belsatro.util.InMemoryCache;
import com.engiollc.belsatro.R;
import com.leinardi.android.speeddial.FabWithLabelView;

import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLEncoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class RocketTeamChatWebViewActivityTest {

    @Test
    public void teamChatShowsWhenPageLoadsAndClearsUnreadOnLeaving() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity m = signIn("lee@skyline.example", "Vendor#3").get();
        assertEquals(View.VISIBLE, MainActivity.speedDial.getVisibility());

        // A team-chat message arrives on the user's channel
        String msg = "{\"type\":\"NEW_ROCKETCHAT_MESSAGE\",\"organizationID\":2,\"message\":\"New team message\"}";
        // Publishing is a plain HTTP GET on the backend's publish path. The channel is URL-encoded
        // because it contains "|", and the message because it is JSON.
        new URL(backend().url() + "/publish/pub/sub/0/" + URLEncoder.encode("User|3", "UTF-8") + "/0/" + URLEncoder.encode(msg, "UTF-8"))
                .openStream().close();
        assertTrue(waitFor(() -> InMemoryCache.currentUser.hasUnreadRocketChat()));

        // The dial is opened before its team-messaging fab is clicked.
        MainActivity.speedDial.open();
        ((FabWithLabelView) MainActivity.speedDial.findViewById(R.id.fab_team_messaging)).getFab().performClick();
        // getNextStartedActivity consumes the intent the click queued, and the screen is then
        // built by hand from that intent.
        Intent chat = shadowOf(app).getNextStartedActivity();
        ActivityController<RocketTeamChatWebViewActivity> controller = Robolectric.buildActivity(RocketTeamChatWebViewActivity.class, chat).setup();
        RocketTeamChatWebViewActivity c = controller.get();
        assertEquals("Skyline Line Maintenance Team Messaging", ((TextView) c.findViewById(R.id.web_view_title_text)).getText().toString());
        assertEquals("https://chat.example/group/skyline-line?layout=embedded&resumeToken=rc-lpark-7f3a", shadowOf(c.webView).getLastLoadedUrl());
        assertEquals(View.VISIBLE, c.loadingView.getVisibility());
        // Until the bridge call, the web view is INVISIBLE rather than GONE, and the loading view
        // is shown over it.
        assertEquals(View.INVISIBLE, c.webView.getVisibility());

        // The page says it has loaded, through the app's JavaScript bridge
        Object bridge = shadowOf(c.webView).getJavascriptInterface("AndroidFunction");
        // The bridge comes back from the shadow as a plain Object, so chatLoaded is looked up and
        // invoked by reflection. setAccessible lets the call through even when the declaring class
        // is not public.
        Method loaded = bridge.getClass().getMethod("chatLoaded");
        loaded.setAccessible(true);
        loaded.invoke(bridge);
        // The switch to VISIBLE is awaited rather than asserted at once.
        assertTrue(until(() -> c.webView.getVisibility() == View.VISIBLE));
        assertEquals(View.GONE, c.loadingView.getVisibility());

        // Pausing alone, without finishing, is expected to clear the unread flag.
        controller.pause();
        assertFalse(InMemoryCache.currentUser.hasUnreadRocketChat());
    }
}
