/*
 * Shows a pending call's vendor, dial-in number and access code, using an Event passed as JSON in
 * the launching intent, and lets the user either dial that number or start a video call. Tapping
 * the number opens the dialer with the raw number and the pin. The video button goes through
 * createVideoCall, which first needs microphone and camera permission and is re-entered from
 * onRequestPermissionsResult under request code 1 once every permission is granted. On success it
 * hands the token, event and video flag to ActiveCallActivity and finishes. Between onResume and
 * onPause the activity is registered with PubnubHelper, so in-app notifications appear in the
 * banner view.
 */
package com.belsatro.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.belsatro.api.ApiCallback;
import com.belsatro.api.responseobjects.CreateVideoCallResponse;
import com.belsatro.models.Event;
import com.belsatro.models.InAppNotification;
import com.belsatro.pubnub.IPubnubHandler;
import com.belsatro.pubnub.PubnubHelper;
import com.belsatro.util.Utils;
import com.belsatro.view.INotificationViewClickEvent;
import com.belsatro.view.InAppNotificationView;
import com.engiollc.belsatro.R;
import com.google.gson.Gson;

public class NewCallActivity extends AppCompatActivity implements IPubnubHandler {
    /**
     * Parsed from the "event" extra in onCreate; its vendor, pin, phoneNumber and id are all read
     * without null checks.
     */
    public Event event;
    /**
     * Read from the "videoEnabled" extra, false when absent, and only passed on to
     * ActiveCallActivity.
     */
    public boolean videoEnabled = false;
    public InAppNotificationView notificationView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_call);

        this.notificationView = findViewById(R.id.in_app_notification_view);
        // Tapping the in-app banner simply closes this screen.
        this.notificationView.setNotificationClickEvent(new INotificationViewClickEvent() {
            @Override
            public void onNotificationClick() {
                NewCallActivity.this.finish();
            }
        });

        // The event arrives as a JSON string, so it is turned back into an Event here and
        // re-serialized the same way when handed on.
        this.event = new Gson().fromJson(getIntent().getStringExtra("event"), Event.class);
        this.videoEnabled = getIntent().getBooleanExtra("videoEnabled", false);

        TextView vendorName = findViewById(R.id.new_call_vendor);
        vendorName.setText(this.event.vendor.name);

        TextView accessCode = findViewById(R.id.new_phone_call_access_code);
        accessCode.setText(this.event.pin);

        TextView phoneNumber = findViewById(R.id.new_phone_call_number);
        // Non-digits are stripped, then the digits are grouped: "+1 (555) 123-4567" becomes
        // "15551234567", then "1-555-123-4567". With fewer than 8 digits the pattern cannot match,
        // so the bare digits are shown.
        String formattedNumber = this.event.phoneNumber
                .replaceAll("\\D","")
                .replaceFirst("(\\d{1})(\\d{3})(\\d{3})(\\d+)", "$1-$2-$3-$4");
        phoneNumber.setText(formattedNumber);
        phoneNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dial URI uses the unformatted stored number with the pin after a semicolon.
                // ACTION_DIAL only fills in the dialer and does not place the call.
                Uri intentUri = Uri.parse("tel:" + NewCallActivity.this.event.phoneNumber + ";" + NewCallActivity.this.event.pin );
                startActivity(new Intent(Intent.ACTION_DIAL, intentUri));
            }
        });

        findViewById(R.id.start_video_call_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createVideoCall();
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with addHandler in onResume, so notifications reach this screen only while it is
        // in the foreground.
        PubnubHelper.getInstance().handlers.remove(this);
        this.notificationView.hide(false);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // If any permission is denied, nothing more happens. An empty result array skips the loop
        // and goes on to the switch.
        for (int grantResult : grantResults)
            if (grantResult != PackageManager.PERMISSION_GRANTED)
                return;

        // Code 1 is the request code passed to Utils.requestMissingPermissions in createVideoCall,
        // so a full grant retries the video call.
        switch (requestCode) {
            case 1: createVideoCall();
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        PubnubHelper.getInstance().addHandler(this);
    }

    /**
     * Returns early when Utils.requestMissingPermissions reports false; the flow then continues
     * from onRequestPermissionsResult. Otherwise it asks the API to create a video call for this
     * event's id.
     */
    public final void createVideoCall() {
        String[] requiredPermissions = new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA };
        if (!Utils.requestMissingPermissions(this, 1, requiredPermissions))
            return;

        Utils.createVideoCall(this.event.id, new ApiCallback<CreateVideoCallResponse>() {
            @Override
            public void onSuccess(CreateVideoCallResponse createVideoCallResponse) {
                // The event goes on as JSON, like the intent that opened this screen. finish
                // removes this screen, so Back from the call does not land here.
                Intent intent = new Intent(NewCallActivity.this, ActiveCallActivity.class);
                intent.putExtra("token", createVideoCallResponse.token);
                intent.putExtra("eventID", NewCallActivity.this.event.id);
                intent.putExtra("videoEnabled", NewCallActivity.this.videoEnabled);
                intent.putExtra("event", new Gson().toJson(NewCallActivity.this.event));
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
                finish();
            }

            @Override
            public void onError() {
                // Wrapped in runOnUiThread so the toast is shown on the main thread, whatever
                // thread delivers the error.
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(NewCallActivity.this, "The call could not be started. Please try again.", Toast.LENGTH_LONG).show();
                    }
                });
            }
        });
    }

    @Override
    public void handleNotification(final InAppNotification notification) {
        // The banner is touched only on the main thread, since the handler may be called from
        // elsewhere.
        runOnUiThread(new Runnable() {
            public void run() {
                // A notification is suppressed only when it is both about this event and created
                // by the logged-in user. Every other notification is shown.
                if (notification.isForEvent(event) && notification.createdByLoggedInUser())
                    return;

                notificationView.showNotification(notification);
            }
        });
    }
}
