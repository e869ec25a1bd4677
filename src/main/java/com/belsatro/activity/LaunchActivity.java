package com.belsatro.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.belsatro.util.InMemoryCache;

/**
 * Routing entry point. Every path finishes this activity after forwarding or dropping the intent.
 */
public class LaunchActivity extends AppCompatActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = this.getIntent().getExtras();

        if (this.getIntent().getAction().equals(Intent.ACTION_VIEW)) {
            // A VIEW link is dropped without processing while a user is logged in and MainActivity
            // is alive.
            if (InMemoryCache.currentUser != null && MainActivity.isActive) {
                finish();
                return;
            }

            Uri data = this.getIntent().getData();
            if (data != null) {
                String path = data.toString();
                // The code is the last path segment of the link, e.g. ".../x/abc" gives "abc". It
                // is stored in pendingResetCode even when the confirm screen already exists, so a
                // running instance can pick it up; a new screen is started only if none exists.
                String code = path.substring(path.lastIndexOf('/') + 1);
                PasswordResetConfirmActivity.pendingResetCode = code;
                if (PasswordResetConfirmActivity.instance == null) {
                    Intent newIntent = new Intent(this, PasswordResetConfirmActivity.class);
                    newIntent.putExtra("code", code);
                    newIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(newIntent);
                }
                finish();
                return;
            }
        }

        Intent nextIntent = null;
        if (MainActivity.isActive && InMemoryCache.currentUser != null && extras != null) {
            String eventID = extras.getString("eventID", null);
            if (eventID != null) {
                nextIntent = new Intent(this, EventActivity.class);
                // The eventID extra is a string parsed to a long, and a non-numeric value throws
                // here. It is used only when logged in with MainActivity active; otherwise the
                // splash screen opens.
                nextIntent.putExtra("id", Long.parseLong(eventID));
            }
        }

        if (nextIntent == null) {
            nextIntent = new Intent(this, SplashActivity.class);
        }

        nextIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(nextIntent);
        finish();
    }
}
