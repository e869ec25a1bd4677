/*
 * Shows a colored, centered text bar and hides it again. show and dismiss each post their work to
 * the main thread, so calls made in order from one thread take effect in that order. Each call
 * first cancels any fade still running from an earlier dismiss.
 */
package com.belsatro.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import com.engiollc.belsatro.R;

/**
 * A message bar for form errors and confirmations, hidden until shown. Every call is posted to the
 * main looper, so callers may be on any thread.
 */
public class StatusMessageView extends AppCompatTextView {

    public StatusMessageView(Context context) {
        this(context, null);
    }

    public StatusMessageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        // Converts 12 dp to pixels: a density of 2.0 gives 24 px of padding on every side.
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        setPadding(padding, padding, padding, padding);
        setTextColor(ContextCompat.getColor(context, R.color.white));
        setVisibility(GONE);
    }

    public void showError(String message) {
        show(message, R.color.fabRed);
    }

    public void showSuccess(String message) {
        show(message, R.color.flatBlue);
    }

    private void show(final String message, final int colorId) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override public void run() {
                animate().cancel();
                setText(message);
                setBackgroundColor(ContextCompat.getColor(getContext(), colorId));
                // Restores full opacity, because a cancelled fade may have left the bar partly
                // transparent.
                setAlpha(1f);
                setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * With animate the bar fades out before it is gone; without, it goes at once.
     */
    public void dismiss(final boolean animate) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override public void run() {
                animate().cancel();
                // A bar that is already hidden, or a dismiss without animation, goes straight to
                // GONE with no fade.
                if (!animate || getVisibility() != View.VISIBLE) {
                    setVisibility(View.GONE);
                    return;
                }
                // Fades to transparent over 200 ms and then hides; the next show resets alpha to
                // 1.
                animate().alpha(0f).setDuration(200).withEndAction(new Runnable() {
                    @Override public void run() {
                        setVisibility(View.GONE);
                    }
                });
            }
        });
    }
}
