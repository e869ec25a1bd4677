/*
 * Runs a video call screen. onCreate reads the event JSON and the token from the intent and wires
 * the buttons; once camera and microphone permission is held, connectToRoom publishes the local
 * tracks and joins the room. A looping ringtone plays while no remote participant is present, and
 * room events stop it and refresh the user count. The audio toggle switches speakerphone and the
 * stream used for volume keys and the ringtone, and never mutes the microphone track. onResume and
 * onPause pair the PubNub handler registration with the resumed flag that drives the once-a-second
 * call timer, and onDestroy disconnects the room and releases both tracks.
 */
package com.belsatro.activity;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.belsatro.models.Event;
import com.belsatro.models.InAppNotification;
import com.belsatro.pubnub.IPubnubHandler;
import com.belsatro.pubnub.PubnubHelper;
import com.belsatro.util.CameraCapturerCompat;
import com.belsatro.util.Utils;
import com.belsatro.view.INotificationViewClickEvent;
import com.belsatro.view.InAppNotificationView;
import com.engiollc.belsatro.R;
import com.google.gson.Gson;
import com.twilio.video.ConnectOptions;
import com.twilio.video.LocalAudioTrack;
import com.twilio.video.LocalVideoTrack;
import com.twilio.video.RemoteParticipant;
import com.twilio.video.Room;
import com.twilio.video.TwilioException;
import com.twilio.video.Video;
import com.twilio.video.VideoView;

import java.io.IOException;
import java.util.ArrayList;

import org.joda.time.DateTime;

public class ActiveCallActivity extends AppCompatActivity implements IPubnubHandler {
    public View audioButton;
    public TextView audioButtonText;
    /**
     * True means speakerphone with the music stream, false means earpiece with the voice-call
     * stream; it is never applied to audioTrack.
     */
    public boolean audioEnabled = true;
    public AudioManager audioManager;
    public LocalAudioTrack audioTrack;
    public View callDetailsView;
    public View closeDetailsButton;
    public Event event;
    public TextView infoText;
    public InAppNotificationView notificationView;
    /**
     * Set by onResume and cleared by onPause; each timer tick reads it to decide whether to keep
     * running.
     */
    public boolean resumed;
    public MediaPlayer ringPlayer;
    public Room room;
    /**
     * Wall-clock milliseconds taken in onCreate, the origin for the elapsed time shown.
     */
    public long startTime;
    /**
     * Non-null while a tick loop is active; startTimer uses it as the guard against starting a
     * second loop.
     */
    public Handler timerHandler;
    public TextView timerText;
    public String token;
    public View videoButton;
    public TextView videoButtonText;
    /**
     * Starts false and is replaced in onCreate by the videoEnabled intent extra, which also
     * defaults to false.
     */
    public boolean videoEnabled = false;
    public LocalVideoTrack videoTrack;
    public TextView viewDetailsButton;

    /**
     * The details panel and the button that opens it are never visible together: true shows the
     * panel and hides the button, false does the reverse.
     */
    public void setDetailsVisible(boolean visible) {
        viewDetailsButton.setVisibility(visible ? View.GONE : View.VISIBLE);
        callDetailsView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void playRingtone() {
        // Releasing any current player first keeps at most one looping ringtone, which matters
        // because updateAudioRouting calls this again on every audio toggle while the room is
        // empty.
        stopRingtone();

        AssetFileDescriptor rawRingtone = getResources().openRawResourceFd(R.raw.ring);

        ringPlayer = new MediaPlayer();
        // The stream follows audioEnabled, so the ringtone plays on the same route as the call:
        // the music stream with speakerphone, the voice-call stream on the earpiece.
        ringPlayer.setAudioStreamType(audioEnabled ? AudioManager.STREAM_MUSIC : AudioManager.STREAM_VOICE_CALL);
        ringPlayer.setLooping(true);

        try {
            ringPlayer.setDataSource(rawRingtone.getFileDescriptor(), rawRingtone.getStartOffset(), rawRingtone.getLength());
            rawRingtone.close();
            // On IOException the half-built player is released and the field set to null, so
            // stopRingtone later finds nothing to stop and the call goes on without a ringtone.
            ringPlayer.prepare();
        } catch (IOException e) {
            e.printStackTrace();
            ringPlayer.release();
            ringPlayer = null;
            return;
        }

        ringPlayer.start();
    }

    public void connectToRoom() {
        // Nothing is added unless every camera step succeeds, so a camera failure still joins the
        // room with audio only.
        ArrayList<LocalVideoTrack> localVideoTracks = new ArrayList<>();

        try {
            videoTrack = LocalVideoTrack.create(this, true,
                    new CameraCapturerCompat(this, CameraCapturerCompat.Source.BACK_CAMERA), "camera");

            VideoView videoView = findViewById(R.id.active_call_video_view);
            videoTrack.addSink(videoView);
            // The track is created enabled and then set to the initial videoEnabled value, so a
            // call started without video publishes the track disabled.
            videoTrack.enable(videoEnabled);
            localVideoTracks.add(videoTrack);
        } catch (Exception e) {
            Log.e("ax", "Exception setting up camera", e);
        }

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // On the first connect room is still null here, so the ringtone branch is skipped and
        // onConnected starts the ringtone instead.
        updateAudioRouting();

        audioTrack = LocalAudioTrack.create(this, true);

        ArrayList<LocalAudioTrack> localAudioTracks = new ArrayList<>();
        localAudioTracks.add(audioTrack);

        ConnectOptions connectOptions = new ConnectOptions.Builder(token)
                .roomName("")
                .audioTracks(localAudioTracks)
                .videoTracks(localVideoTracks)
                .build();

        room = Video.connect(this, connectOptions, new Room.Listener() {
            @Override
            public void onConnected(@NonNull Room room) {
                // Nobody else is in the room yet, so the ringtone loops until
                // onParticipantConnected stops it.
                if (room.getRemoteParticipants().size() <= 0) {
                    playRingtone();
                }

                updateParticipantCount();
            }

            @Override
            public void onConnectFailure(@NonNull Room room, @NonNull TwilioException error) {
            }

            @Override
            public void onReconnecting(@NonNull Room room, @NonNull TwilioException e) {
            }

            @Override
            public void onReconnected(@NonNull Room room) {
            }

            @Override
            public void onDisconnected(@NonNull Room room, @Nullable TwilioException e) {
            }

            @Override
            public void onParticipantConnected(@NonNull Room room, @NonNull RemoteParticipant participant) {
                stopRingtone();
                updateParticipantCount();
            }

            @Override
            public void onParticipantDisconnected(@NonNull Room room, @NonNull RemoteParticipant participant) {
                // A participant leaving only updates the count; the ringtone is not restarted,
                // even when the room becomes empty.
                updateParticipantCount();
            }

            @Override
            public void onRecordingStarted(@NonNull Room room) {
            }

            @Override
            public void onRecordingStopped(@NonNull Room room) {
            }
        });
    }

    public void startTimer() {
        // Both onCreate and onResume call this, and the null check keeps a second tick loop from
        // starting while one is already pending.
        if (timerHandler != null) {
            return;
        }

        timerHandler = new Handler();

        // The first tick is posted with zero delay rather than run inline, so it runs after
        // onCreate has returned and startTime has been set.
        timerHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Stops ticking while paused; onResume starts a new timer
                if (!resumed) {
                    timerHandler = null;
                    return;
                }

                timerText.setText(Utils.formatTimeDifference(new DateTime(startTime), new DateTime()));
                // Reposts the same Runnable every second on the same handler until a tick finds
                // the activity paused.
                timerHandler.postDelayed(this, 1000L);
            }
        }, 0L);
    }

    public void stopRingtone() {
        // Does nothing when no ringtone is playing. The player is stopped and released.
        if (ringPlayer != null) {
            ringPlayer.stop();
            ringPlayer.release();
            ringPlayer = null;
        }
    }

    public void updateAudioButton() {
        styleToggleButton(audioButton, audioButtonText, audioEnabled);

        if (audioEnabled) {
            audioButtonText.setText(R.string.fa_volume_up_solid);
        } else {
            audioButtonText.setText(R.string.fa_volume_mute_solid);
        }
    }

    public void updateParticipantCount() {
        int count = room.getRemoteParticipants().size();

        if (count <= 0) {
            infoText.setText("Waiting for users...");
        } else {
            // The local user is added to the remote count: two remote participants show "3 Users
            // Connected".
            infoText.setText((count + 1) + " Users Connected");
        }
    }

    public void updateAudioRouting() {
        audioManager.setSpeakerphoneOn(audioEnabled);
        setVolumeControlStream(audioEnabled ? AudioManager.STREAM_MUSIC : AudioManager.STREAM_VOICE_CALL);

        // Restarting the ringtone while the room is empty makes the new player use the stream that
        // matches the new audioEnabled value.
        if (room != null && room.getRemoteParticipants().size() <= 0) {
            playRingtone();
        }
    }

    public void updateVideoButton() {
        styleToggleButton(videoButton, videoButtonText, videoEnabled);

        if (videoEnabled) {
            videoButtonText.setText(R.string.fa_video_solid);
        } else {
            videoButtonText.setText(R.string.fa_video_slash_solid);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_active_call);

        String eventJSON = getIntent().getStringExtra("event");
        // The parsed event fills the header texts below. The phone number is stripped to digits
        // and, when at least eight remain, grouped 1-3-3-rest; for example "+1 (555) 123-4567"
        // becomes "1-555-123-4567", and shorter numbers stay as plain digits.
        event = new Gson().fromJson(eventJSON, Event.class);

        ((TextView) findViewById(R.id.phone_call_vendor)).setText(event.getVendorNameDisplay());
        ((TextView) findViewById(R.id.phone_call_access_code)).setText(event.pin);
        ((TextView) findViewById(R.id.phone_call_number)).setText(event.phoneNumber.replaceAll("\\D", "").replaceFirst("(\\d{1})(\\d{3})(\\d{3})(\\d+)", "$1-$2-$3-$4"));

        videoEnabled = getIntent().getBooleanExtra("videoEnabled", false);
        callDetailsView = findViewById(R.id.call_details_view);
        notificationView = findViewById(R.id.in_app_notification_view);

        notificationView.setNotificationClickEvent(new INotificationViewClickEvent() {
            @Override
            public void onNotificationClick() {
                // Tapping an in-app notification closes the call, and onDestroy then disconnects
                // it.
                finish();
            }
        });

        viewDetailsButton = findViewById(R.id.view_call_details_button);
        viewDetailsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setDetailsVisible(true);
            }
        });

        closeDetailsButton = findViewById(R.id.call_close_details_button);
        closeDetailsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setDetailsVisible(false);
            }
        });

        timerText = findViewById(R.id.active_call_timer);
        timerText.setText(Utils.formatTimeDifference(new DateTime(startTime), new DateTime()));

        startTimer();
        startTime = System.currentTimeMillis();

        token = getIntent().getStringExtra("token");

        // Request code 7 is the value onRequestPermissionsResult checks before it connects; when
        // this call returns true the room is joined right away.
        if (Utils.requestMissingPermissions(this, 7, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)) {
            connectToRoom();
        }

        Utils.setStatusBarColor(this, R.color.black, false);

        findViewById(R.id.hang_up_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hanging up only finishes the activity; onDestroy disconnects the room and
                // releases the tracks.
                finish();
            }
        });

        infoText = findViewById(R.id.active_call_info);

        audioButton = findViewById(R.id.toggle_audio_button);
        audioButtonText = findViewById(R.id.toggle_audio_button_text);

        audioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flag is flipped first because updateAudioRouting and updateAudioButton both
                // read the new value.
                audioEnabled = !audioEnabled;
                updateAudioRouting();
                updateAudioButton();
            }
        });

        videoButton = findViewById(R.id.toggle_video_button);
        videoButtonText = findViewById(R.id.toggle_video_button_text);

        videoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                videoEnabled = !videoEnabled;

                // videoTrack is null before connecting or after a failed camera setup; the flag
                // and button still change, and connectToRoom later applies the new flag when it
                // creates the track.
                if (videoTrack != null) {
                    videoTrack.enable(videoEnabled);
                }

                updateVideoButton();
            }
        });

        updateAudioButton();
        updateVideoButton();
        setDetailsVisible(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Hands the volume keys back to the music stream and changes the status bar away from the
        // black that onCreate set.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        stopRingtone();
        Utils.setStatusBarColor(this, R.color.darkGreyBlue, false);

        // The room and both tracks stay null if the screen closes before connecting, as after a
        // denied permission.
        if (room != null) {
            room.disconnect();
        }

        if (audioTrack != null) {
            audioTrack.release();
        }

        if (videoTrack != null) {
            videoTrack.release();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // With resumed cleared, the next timer tick drops its handler instead of reposting.
        resumed = false;
        notificationView.hide(false);
        // Removing the handler here and adding it again in onResume means notifications reach this
        // screen only between those two calls.
        PubnubHelper.getInstance().handlers.remove(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Any denied permission closes the screen instead of connecting, as does an interrupted
        // request, which gives no results.
        if (requestCode == 7) {
            if (grantResults.length == 0) {
                finish();
                return;
            }

            for (int grantResult : grantResults) {
                if (grantResult == PackageManager.PERMISSION_GRANTED) {
                    continue;
                }

                finish();
                return;
            }

            // Reached only when there are results and every one of them is PERMISSION_GRANTED.
            connectToRoom();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        startTimer();
        PubnubHelper.getInstance().addHandler(this);
    }

    /**
     * An enabled button gets the enabled background with black text, a disabled one the disabled
     * background with white text.
     */
    public void styleToggleButton(View button, TextView text, boolean enabled) {
        if (enabled) {
            button.setBackgroundResource(R.drawable.call_button_enabled);
            text.setTextColor(ContextCompat.getColor(this, R.color.black_selectable_text));
        } else {
            button.setBackgroundResource(R.drawable.call_button_disabled);
            text.setTextColor(ContextCompat.getColor(this, R.color.white_selectable_text));
        }
    }

    @Override
    public void handleNotification(final InAppNotification notification) {
        // The check and the view update are posted to the UI thread because the notification view
        // is touched there.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Notifications about this call's event that the logged-in user created are
                // skipped; every other one is shown.
                if (notification.isForEventID(event.id) && notification.createdByLoggedInUser()) {
                    return;
                }

                notificationView.showNotification(notification);
            }
        });
    }
}
