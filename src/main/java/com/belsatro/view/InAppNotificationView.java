/*
 * Shows a banner for an in-app notification that slides in from the top of the host activity,
 * vibrates, plays its sound and hides after five seconds. showNotification fills the title and
 * icon and starts the show. hide either removes the banner at once or slides it out. The animation
 * listeners set the status bar to white while the banner shows and back to dark grey-blue
 * afterwards. A tap opens the notification's event and an upward swipe dismisses the banner.
 * isShowing and the single handler keep repeated calls from stacking animations or timers.
 */
package com.belsatro.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.belsatro.activity.EventActivity;
import com.belsatro.models.InAppNotification;
import com.belsatro.models.Notification;
import com.belsatro.util.Utils;
import com.engiollc.belsatro.R;

import info.androidhive.fontawesome.FontTextView;

public class InAppNotificationView extends LinearLayout {

    public Activity activity;

    public TextView titleView;
    public FontTextView iconView;
    public Animation slideInAnimation;
    public Animation slideOutAnimation;
    public Handler handler;
    /**
     * This is the notification currently shown. hide clears it, so a tap after dismissal does
     * nothing.
     */
    public InAppNotification notification;

    /**
     * This is true from the start of the slide-in until hide is called, not until the slide-out
     * ends.
     */
    public boolean isShowing;

    public INotificationViewClickEvent clickListener;

    public InAppNotificationView(Context context) {
        this(context, null);
    }

    public InAppNotificationView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public InAppNotificationView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // The context must be an Activity, because the view uses its window for the status bar and
        // uses it to start EventActivity. Any other context fails this cast.
        this.activity = (Activity) context;

        LayoutInflater.from(context).inflate(R.layout.in_app_notification, this, true);

        iconView = findViewById(R.id.notification_image);
        titleView = findViewById(R.id.notification_title);
        setVisibility(View.GONE);

        slideInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_from_top);
        slideInAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override public void onAnimationStart(Animation animation) {
                // setSystemUiVisibility replaces every other system UI flag on the decor view with
                // just the light-status-bar flag.
                activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                setStatusBarColor(R.color.white);
            }

            @Override public void onAnimationRepeat(Animation animation) {}

            @Override public void onAnimationEnd(Animation animation) {}
        });

        slideOutAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_up_to_top);
        slideOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override public void onAnimationStart(Animation animation) {}

            @Override public void onAnimationRepeat(Animation animation) {}

            // Only the end of the slide-out restores the status bar and sets GONE, so the banner
            // stays drawn while it animates away.
            @Override public void onAnimationEnd(Animation animation) {
                activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                setStatusBarColor(R.color.darkGreyBlue);
                setVisibility(View.GONE);
            }
        });

        setOnTouchListener(new OnSwipeTouchListener(context) {
            @Override
            public void onTap() {
                if (notification != null && notification.eventID != null) {
                    Intent intent = new Intent(activity, EventActivity.class);
                    intent.putExtra("id", notification.eventID);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    activity.startActivity(intent);

                    // The banner is hidden without animation, so it is gone at once when the event
                    // opens.
                    hide(false);

                    if (clickListener != null) {
                        clickListener.onNotificationClick();
                    }
                }
            }

            @Override
            public void onSwipeUp() {
                hide(true);
            }
        });
    }

    public void showNotification(InAppNotification notification) {
        try {
            this.notification = notification;

            titleView.setText(Utils.formatHtml(notification.message));
            iconView.setText(Notification.getNotificationImage(notification.userNotificationType));

            // When the banner is already showing, only the text and icon change. The first timer
            // keeps running, so the banner hides five seconds after it first appeared, not after
            // the latest update.
            if (isShowing) {
                return;
            }

            startAnimation(slideInAnimation);
            setVisibility(View.VISIBLE);

            Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE));

            isShowing = true;

            // Any pending hide from an earlier show is cancelled before a fresh 5000 ms hide is
            // posted on the main looper.
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
                handler = null;
            }

            handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override public void run() {
                    hide(true);
                }
            }, 5000);

            Utils.playRawSound(notification.getSound(), activity);

        } catch (Exception e) {
            Log.e("ax", "error displaying notification", e);
        }
    }

    public void setNotificationClickEvent(INotificationViewClickEvent clickListener) {
        this.clickListener = clickListener;
    }

    public void hide(boolean animate) {
        // Clearing the notification makes later taps do nothing. Cancelling the handler stops the
        // auto-hide from firing after a manual dismiss.
        notification = null;

        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }

        // Without animation, the banner and status bar are reset at once, even when isShowing was
        // already false.
        if (!animate) {
            setVisibility(View.GONE);
            activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            setStatusBarColor(R.color.darkGreyBlue);
            isShowing = false;
            return;
        }

        // An animated hide with nothing showing does nothing. The timer and a swipe can both call
        // hide(true) without replaying the slide-out.
        if (!isShowing) {
            return;
        }

        isShowing = false;
        startAnimation(slideOutAnimation);
    }

    /**
     * The argument is a color resource ID, which is resolved against the activity.
     * FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS lets the window paint the status bar color.
     */
    public void setStatusBarColor(int colorResourceID) {
        Window window = activity.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ContextCompat.getColor(activity, colorResourceID));
    }
}
