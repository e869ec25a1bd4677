/*
 * Tests the Firebase messaging service by creating it with Robolectric.setupService and calling
 * its callbacks directly. A new token must replace the old one both in the backend's token set for
 * the signed-in user and in the app's stored token. A push addressed to Intercom must count as an
 * unread support conversation and turn the speed dial red, while an event push must not add to the
 * count. The four notification channels must exist with their names and sounds.
 */
package com.belsatro.pubnub;

import static com.belsatro.SignInSteps.signIn;
import static host.AppStart.*;
import static org.junit.Assert.*;

import android.app.NotificationChannel;
import android.app.NotificationManager;

import com.belsatro.activity.MainActivity;
import com.engiollc.belsatro.R;
import com.google.firebase.messaging.RemoteMessage;

import io.intercom.android.sdk.Intercom;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationServiceTest {
    @Test
    public void newTokenReplacesOldOneAndIntercomPushesHandedOn() throws Exception {
        MainActivity main = signIn("lee@skyline.example", "Vendor#3").get();
        String old = PushNotificationService.getPushToken(main);
        // The backend's token map is keyed by user id, and getOrDefault avoids a null before the
        // first registration arrives.
        assertTrue(waitFor(() -> backend.pushTokens.getOrDefault(3L, Collections.emptySet()).contains(old)));

        PushNotificationService service = Robolectric.setupService(PushNotificationService.class);
        service.onNewToken("rotated-token-lee");
        // The set is fetched once and then polled, so the backend must change this same set in
        // place for the wait to succeed.
        Set<String> tokens = backend.pushTokens.get(3L);
        assertTrue(waitFor(() -> tokens.contains("rotated-token-lee") && !tokens.contains(old)));
        assertEquals("rotated-token-lee", PushNotificationService.getPushToken(main));

        // A support message pushed by Intercom is counted unread and turns the speed dial red
        service.onMessageReceived(new RemoteMessage(Map.of("receiver", "intercom")));
        service.onMessageReceived(new RemoteMessage(Map.of("type", "EVENT_FEED_ITEM")));
        assertEquals(1, Intercom.client().getUnreadConversationCount());
        assertTrue(waitFor(() -> MainActivity.speedDial.getMainFabClosedBackgroundColor() == main.getColor(R.color.fabRed)));
    }

    @Test
    public void notificationChannelsMadeAtStart() {
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // Pairs each channel id with its display name, and sounds[i] belongs to channels[i].
        String[][] channels = {{"event", "Event Activity"}, {"event_start", "Event Started"}, {"call_start", "Call Started"}, {"team_messaging", "Team Messaging"}};
        int[] sounds = {R.raw.notifier_03, R.raw.fastenbelt, R.raw.notifier_19, R.raw.notifier_12};
        for (int i = 0; i < channels.length; i++) {
            NotificationChannel channel = manager.getNotificationChannel(channels[i][0]);
            assertEquals(channels[i][1], channel.getName().toString());
            // Expects the sound as an android.resource URI built from the package name and the raw
            // resource's numeric id.
            assertEquals("android.resource://com.engiollc.belsatro/" + sounds[i], String.valueOf(channel.getSound()));
        }
    }
}
