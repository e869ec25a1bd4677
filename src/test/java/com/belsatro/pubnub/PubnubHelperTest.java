/*
 * Tests the app's realtime messaging through its PubNub client against the test backend.
 * countConnects attaches a listener that counts connected statuses, and tests wait for one before
 * causing server-side messages. The first test posts an event and comments as another user, then
 * checks the banner, the list reload, swipe dismissal, tap-to-open and reload of an open event.
 * The second pauses and stops the main screen while the process is reported as cached and checks
 * that every channel is dropped. It then brings the screen back and checks the user's channel and
 * the team-chat unread state.
 */
package com.belsatro.pubnub;

import static com.belsatro.SignInSteps.signIn;
import static com.belsatro.activity.MainActivityTest.*;
import static host.AppStart.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Instrumentation;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.test.platform.app.InstrumentationRegistry;

import com.belsatro.activity.EventActivity;
import com.belsatro.activity.MainActivity;
import com.belsatro.util.InMemoryCache;
import com.engiollc.belsatro.R;
import com.google.gson.JsonParser;
import com.pubnub.api.PubNub;
import com.pubnub.api.callbacks.SubscribeCallback;
import com.pubnub.api.enums.PNStatusCategory;
import com.pubnub.api.models.consumer.PNStatus;
import com.pubnub.api.models.consumer.pubsub.PNMessageResult;
import com.pubnub.api.models.consumer.pubsub.PNPresenceEventResult;
import com.pubnub.api.models.consumer.pubsub.PNSignalResult;
import com.pubnub.api.models.consumer.pubsub.message_actions.PNMessageActionResult;
import com.pubnub.api.models.consumer.pubsub.objects.PNMembershipResult;
import com.pubnub.api.models.consumer.pubsub.objects.PNSpaceResult;
import com.pubnub.api.models.consumer.pubsub.objects.PNUserResult;

import java.net.URLEncoder;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class PubnubHelperTest {
    /** Counts the app's realtime client's finished subscribe handshakes, after which messages reach it. */
    static AtomicInteger countConnects() {
        // An AtomicInteger, because PubNub reports status on its own thread while the test thread
        // polls the count.
        AtomicInteger connects = new AtomicInteger();
        // Attached before sign-in so the first handshake is counted. Only PNConnectedCategory
        // statuses raise the count, and the other callbacks are left empty.
        PubnubHelper.getInstance().pubNub.addListener(new SubscribeCallback() {
            @Override public void status(PubNub pn, PNStatus status) {
                if (status.getCategory() == PNStatusCategory.PNConnectedCategory) connects.incrementAndGet();
            }
            @Override public void message(PubNub pn, PNMessageResult message) {}
            @Override public void presence(PubNub pn, PNPresenceEventResult presence) {}
            @Override public void signal(PubNub pn, PNSignalResult signal) {}
            @Override public void user(PubNub pn, PNUserResult user) {}
            @Override public void space(PubNub pn, PNSpaceResult space) {}
            @Override public void membership(PubNub pn, PNMembershipResult membership) {}
            @Override public void messageAction(PubNub pn, PNMessageActionResult messageAction) {}
        });
        return connects;
    }

    /**
     * Sends one gesture at x=100 along the given y values, each point 10 ms after the one before.
     * Two equal points, such as 10 and 10, make a tap, while 300, 200, 100, 50 make an upward
     * drag.
     */
    static void touch(View view, float... ys) {
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < ys.length; i++) {
            // The first point is always DOWN and the last UP, with MOVE in between. A single point
            // gives only DOWN, because the i == 0 test comes first.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == ys.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, action, 100, ys[i], 0));
        }
    }

    @Test
    public void messagesShowBannerAndReloadListAndEvent() throws Exception {
        backend();
        // Gives every media source a 1000 ms duration so the banner's sound can be prepared under
        // Robolectric, whose shadow player fails on sources with no registered info.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        AtomicInteger connects = countConnects();
        MainActivity main = signIn("sam@skyline.example", "Vendor#2").get();
        // Waits for both the subscribe handshake and the first event list, so the new event
        // arrives as a change to a list that is already loaded.
        assertTrue(waitFor(() -> connects.get() > 0 && !InMemoryCache.events.isEmpty()));

        // Another user creates an event for Sam's organization: banner, and the list reloads with it
        long id = JsonParser.parseString(http("POST", "/events/", "lee@skyline.example",
                "{\"aircraft_id\": 2, \"vendor_id\": 2, \"airport_code\": \"iad\", \"discrepancy\": \"Cargo door seal torn\"}"))
                .getAsJsonObject().get("id").getAsLong();
        // The banner must be flagged showing, be VISIBLE and carry a title built from the creator,
        // the tail number, the airport and the discrepancy. The airport sent as "iad" is expected
        // upper-cased.
        assertTrue(waitFor(() -> main.notificationView.isShowing && main.notificationView.getVisibility() == View.VISIBLE
                && main.notificationView.titleView.getText().toString().equals("Lee Park created an event for N402NW at IAD: Cargo door seal torn")));
        assertTrue(waitFor(() -> InMemoryCache.events.stream().anyMatch(e -> e != null && e.id == id)));
        // The message carries a sound, and the banner plays it
        assertTrue(ShadowLog.getLogsForTag("ax").stream().noneMatch(l -> l.msg.startsWith("error displaying notification")));

        // An upward drag from y=300 to y=50 must dismiss the banner.
        touch(main.notificationView, 300, 200, 100, 50);
        assertFalse(main.notificationView.isShowing);

        // A comment on it shows again; a tap opens the event
        http("POST", "/events/" + id + "/messages/", "lee@skyline.example", "{\"message\": \"Seal on order\"}");
        assertTrue(waitFor(() -> main.notificationView.isShowing));
        // Two points at the same y make a tap, which opens the event and hides the banner.
        touch(main.notificationView, 10, 10);
        EventActivity event = (EventActivity) next();
        assertEquals(id, event.getIntent().getLongExtra("id", 0));
        assertEquals(View.GONE, main.notificationView.getVisibility());

        // A comment on the open event reloads it
        assertTrue(waitFor(() -> event.currentEvent != null));
        http("POST", "/events/" + id + "/messages/", "lee@skyline.example", "{\"message\": \"Seal fitted\"}");
        assertTrue(waitFor(() -> event.currentEvent.feedItems.stream().anyMatch(f -> "Seal fitted".equals(f.rawMessage))));
    }

    @Test
    public void leavingUnsubscribesAndComingBackCountsTeamChat() throws Exception {
        backend();
        AtomicInteger connects = countConnects();
        MainActivity main = signIn("lee@skyline.example", "Vendor#3").get();
        assertTrue(waitFor(() -> connects.get() > 0));
        PubNub pubNub = PubnubHelper.getInstance().pubNub;

        ActivityManager am = RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class);
        RunningAppProcessInfo process = am.getRunningAppProcesses().get(0);
        // The shadow ActivityManager now reports the process as cached. The stop that follows is
        // then expected to unsubscribe from every channel.
        process.importance = RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(am).setProcesses(Collections.singletonList(process));
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        // Instrumentation drives pause and stop without finishing the activity.
        instrumentation.callActivityOnPause(main);
        instrumentation.callActivityOnStop(main);
        assertTrue(pubNub.getSubscribedChannels().isEmpty());

        // Foreground importance is set before the restart so that resuming resubscribes.
        process.importance = RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        instrumentation.callActivityOnRestart(main);
        instrumentation.callActivityOnStart(main);
        instrumentation.callActivityOnResume(main);
        // Exactly one channel, the user's own, must be subscribed after coming back, and a second
        // handshake is awaited before anything is published.
        assertEquals(Collections.singletonList("User|3"), pubNub.getSubscribedChannels());
        assertTrue(waitFor(() -> connects.get() > 1));

        String message = "{\"type\": \"NEW_ROCKETCHAT_MESSAGE\", \"organizationID\": 2, \"message\": \"New team message\"}";
        // URLEncoder writes spaces as "+", which a URL path keeps literally. Swapping them for %20
        // makes the backend receive real spaces in the message.
        http("GET", "/publish/pub/sub/0/" + URLEncoder.encode("User|3", "UTF-8") + "/0/" + URLEncoder.encode(message, "UTF-8").replace("+", "%20"), "", null);
        // The team-chat message must set the unread flag, turn the closed speed dial fabRed and
        // show the banner.
        assertTrue(waitFor(() -> InMemoryCache.currentUser.hasUnreadRocketChat()
                && MainActivity.speedDial.getMainFabClosedBackgroundColor() == main.getColor(R.color.fabRed)));
        assertTrue(main.notificationView.isShowing);
    }
}
