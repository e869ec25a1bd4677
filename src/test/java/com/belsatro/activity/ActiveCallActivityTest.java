/*
 * UI tests of voice and video calls. The first test starts a call from an event screen, has
 * another participant join and leave, toggles the speaker and camera, hangs up and rejoins. The
 * second covers the new-call screen's dial link and its camera permission flow. nextIntent picks
 * the call screen's intent out of everything the app has started, and the backend is read over the
 * API to confirm what the screens did.
 */
package com.belsatro.activity;

import static com.belsatro.SignInSteps.signIn;
import static com.belsatro.activity.EventScreenSteps.*;
import static host.AppStart.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;

import com.engiollc.belsatro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class ActiveCallActivityTest {

    /** The next call screen the app starts (a permission request is recorded as a started screen too). */
    static Intent nextIntent() {
        Application app = RuntimeEnvironment.getApplication();
        // A one-slot array lets the lambda hand the found intent out.
        Intent[] found = new Intent[1];
        assertTrue(waitFor(() -> {
            // Each poll takes one started intent off the queue, so intents for other screens, such
            // as permission requests, are dropped until the call screen's intent appears.
            Intent i = shadowOf(app).getNextStartedActivity();
            if (i != null && i.getComponent() != null && i.getComponent().getClassName().equals(ActiveCallActivity.class.getName())) {
                found[0] = i;
            }
            return found[0] != null;
        }));
        return found[0];
    }

    @Test
    public void videoCallFromEventRingsTogglesAndHangsUpThenOthersJoin() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Every media source reports a 1000 ms length and no preparation delay, so the ring player
        // can prepare and play.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // With camera and microphone granted, no permission prompt comes between the click and the
        // call screen.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        signIn(SAM, "Vendor#2");
        long id = newEvent();
        EventActivity event = open(id);
        assertEquals("Phone Call", event.phoneCallButton.getText().toString());
        event.videoCallButton.performClick();
        Intent call = nextIntent();
        assertTrue(call.getBooleanExtra("videoEnabled", false));

        ActiveCallActivity c = (ActiveCallActivity) start(call);
        assertTrue(until(() -> c.ringPlayer != null && c.ringPlayer.isPlaying()));
        assertEquals("Waiting for users...", c.infoText.getText().toString());
        // Right after the call starts the timer reads under ten seconds, for example 0:00:03.
        assertTrue(c.timerText.getText().toString().matches("0:00:0\\d"));

        // Lee joins from another device with the token the backend gives Lee: the ring stops; Lee leaves again
        String leeToken = api("GET", "/events/" + id, "lee@skyline.example", null)
                .getAsJsonObject("active_calls").getAsJsonObject("active_video_chat").get("token").getAsString();
        // The second screen is the same call intent with the other user's token, acting as a
        // second participant.
        ActivityController<ActiveCallActivity> lee = Robolectric.buildActivity(ActiveCallActivity.class,
                new Intent(call).putExtra("token", leeToken)).setup();
        // A second participant stops the ring and releases its player.
        assertTrue(until(() -> "2 Users Connected".equals(c.infoText.getText().toString()) && c.ringPlayer == null));
        assertEquals("2 Users Connected", lee.get().infoText.getText().toString());
        // Tearing the second screen down makes that participant leave, and the first screen falls
        // back to waiting.
        lee.pause().stop().destroy();
        assertTrue(until(() -> "Waiting for users...".equals(c.infoText.getText().toString())));

        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        assertTrue(audio.isSpeakerphoneOn());

        c.audioButton.performClick();
        assertFalse(audio.isSpeakerphoneOn());
        assertEquals(app.getString(R.string.fa_volume_mute_solid), c.audioButtonText.getText().toString());
        // With the speaker off, the volume keys control the voice-call stream.
        assertEquals(AudioManager.STREAM_VOICE_CALL, c.getVolumeControlStream());
        // Each toggle while alone rings anew on the chosen stream and releases the old player
        MediaPlayer ring = c.ringPlayer;
        // The old player ends in the END state, meaning it has been released.
        c.audioButton.performClick();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(ring).getState());
        c.videoButton.performClick();
        assertEquals(app.getString(R.string.fa_video_slash_solid), c.videoButtonText.getText().toString());
        c.findViewById(R.id.hang_up_button).performClick();
        assertTrue(c.isFinishing());

        // Back on the event the call is live: the phone button joins the same call
        event.loadEvent(null);
        assertTrue(until(() -> "Join Call".equals(event.phoneCallButton.getText().toString())));
        event.phoneCallButton.performClick();
        Intent join = nextIntent();
        assertFalse(join.getBooleanExtra("videoEnabled", true));
        // Joining reuses the same call: the two tokens share their first dot-separated part, and
        // the join asks for audio only.
        assertEquals(call.getStringExtra("token").split("\\.")[0], join.getStringExtra("token").split("\\.")[0]);
    }

    @Test
    public void newCallScreenAsksForCameraThenStartsTheCall() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Both permissions start denied, so starting a video call has to ask for them.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        signIn(SAM, "Vendor#2");
        long id = newEvent();
        String json = api("GET", "/events/" + id, SAM, null).toString();
        // The event is passed in as its JSON from the API, and NewCallActivity reads its fields
        // from that.
        NewCallActivity n = (NewCallActivity) start(new Intent(app, NewCallActivity.class).putExtra("event", json).putExtra("videoEnabled", true));
        String pin = n.event.pin;
        assertEquals(pin, ((android.widget.TextView) n.findViewById(R.id.new_phone_call_access_code)).getText().toString());
        n.findViewById(R.id.new_phone_call_number).performClick();
        // The dial link puts the event's pin after a semicolon that follows the number.
        assertEquals("tel:+18005550142;" + pin, shadowOf(app).getNextStartedActivity().getData().toString());

        n.findViewById(R.id.start_video_call_btn).performClick();
        // Robolectric records the permission request but never answers it, so the test grants the
        // permissions and delivers the result itself.
        ShadowActivity.PermissionsRequest asked = shadowOf(n).getLastRequestedPermission();
        assertNotNull(asked);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        n.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        Intent call = nextIntent();
        assertEquals(id, call.getLongExtra("eventID", 0));
        assertTrue(call.getBooleanExtra("videoEnabled", false));
        assertTrue(n.isFinishing());
        // The call starts only after the grant: the intent carries the event id, and the backend
        // shows a video chat in progress.
        assertTrue(api("GET", "/events/" + id, SAM, null).get("video_chat_in_progress").getAsBoolean());
    }
}
