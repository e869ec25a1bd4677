/*
 * Sets up Intercom, registers itself for activity lifecycle events and creates four notification
 * channels, each with its own sound. The inForeground flag links two callbacks. When any activity
 * stops, an AsyncTask asks ActivityManager whether the app's main process is at foreground
 * importance; if it is not, the flag drops and PubNub unsubscribes from every channel. The next
 * activity resume while the flag is false raises the flag again and resubscribes the user channel.
 * The flag keeps each transition from repeating.
 */
package com.belsatro.application;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.belsatro.pubnub.PubnubHelper;
import com.belsatro.util.Utils;
import com.engiollc.belsatro.R;

import io.intercom.android.sdk.Intercom;

import java.util.List;
import java.util.concurrent.ExecutionException;

/**
 * Keeps the PubNub user channel subscribed only while the app's main process is in the
 * foreground.
 */
public class BelsaTroApplication extends Application implements Application.ActivityLifecycleCallbacks {

    /**
     * Starts true, so the first resume after launch does not subscribe; only a resume that follows
     * a detected switch to the background does.
     */
    public boolean inForeground = true;

    @Override
    public void onCreate() {
        super.onCreate();

        Intercom.initialize(this, "YOUR_INTERCOM_API_KEY", "YOUR_INTERCOM_APP_ID");

        registerActivityLifecycleCallbacks(this);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .build();
        // Once a channel exists on the device its sound is fixed, so recreating it on each launch
        // does not change the sound; a new sound needs a new channel ID.
        NotificationChannel eventNotifChannel = new NotificationChannel("event", "Event Activity",
                NotificationManager.IMPORTANCE_DEFAULT);
        eventNotifChannel.setSound(Utils.getResourceUri(R.raw.notifier_03, getApplicationContext()), audioAttributes);
        notificationManager.createNotificationChannel(eventNotifChannel);

        NotificationChannel eventStartedNotifChannel = new NotificationChannel("event_start",
                "Event Started",
                NotificationManager.IMPORTANCE_DEFAULT);
        eventStartedNotifChannel.setSound(Utils.getResourceUri(R.raw.fastenbelt, getApplicationContext()),
                audioAttributes);
        notificationManager.createNotificationChannel(eventStartedNotifChannel);

        NotificationChannel eventCallStartedChannel = new NotificationChannel("call_start", "Call Started",
                NotificationManager.IMPORTANCE_DEFAULT);
        eventCallStartedChannel.setSound(Utils.getResourceUri(R.raw.notifier_19, getApplicationContext()),
                audioAttributes);
        notificationManager.createNotificationChannel(eventCallStartedChannel);

        NotificationChannel teamMessageChannel = new NotificationChannel("team_messaging", "Team Messaging",
                NotificationManager.IMPORTANCE_DEFAULT);
        teamMessageChannel.setSound(Utils.getResourceUri(R.raw.notifier_12, getApplicationContext()),
                audioAttributes);
        notificationManager.createNotificationChannel(teamMessageChannel);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // A resume while the flag is false, such as coming back from the home screen, resubscribes
        // once.
        if (!inForeground) {
            inForeground = true;
            PubnubHelper.getInstance().subscribeToUserChannel();
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (!inForeground) {
            // already in the background, nothing to do
            return;
        }
        // Switching activities stops the old one only after the new one has resumed, so the
        // process still shows as foreground at that point and nothing happens. get() blocks this
        // callback until the check returns.
        AsyncTask<Context, Integer, Boolean> foregroundCheckTask = new ForegroundCheckTask();
        Boolean result = null;
        try {
            result = foregroundCheckTask.execute(getApplicationContext()).get();
            if(!result) {
                inForeground = false;
                // Unsubscribes every channel, not only the user channel that a resume restores.
                PubnubHelper.getInstance().pubNub.unsubscribeAll();
            }
        } catch (InterruptedException|ExecutionException e) {
            Log.e("ax", "exception on foreground check " + e);
        }
    }

    /**
     * The inner class holds the Application, which lives as long as the process.
     */
    @SuppressLint("StaticFieldLeak")
    public class ForegroundCheckTask extends AsyncTask<Context, Integer, Boolean> {
        @Override
        public Boolean doInBackground(Context... params) {

            return isAppOnForeground(params[0]);

        }

        private boolean isAppOnForeground(Context context) {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
            // A missing process list counts as background, which leads to unsubscribing.
            if (appProcesses == null) {
                return false;
            }
            final String packageName = context.getPackageName();
            for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
                // Only a process named exactly after the package counts; processes with any other
                // name do not.
                if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                        && appProcess.processName.equals(packageName)) {
                    return true;
                }
            }
            return false;
        }
    }
}
