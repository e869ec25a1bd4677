/*
 * Marks a panel as open the moment any panel's slide-in starts. It shows the touch-blocking
 * overlay and sets panelOpen, which hidePanel and back handling read.
 */
package com.belsatro.activity;

import android.view.View;
import android.view.animation.Animation;

public class ShowAnimationListener implements Animation.AnimationListener {

    private final EventActivity activity;

    public ShowAnimationListener(EventActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAnimationStart(Animation animation) {
        activity.blackOverlay.setVisibility(View.VISIBLE);
        activity.panelOpen = true;
    }
    @Override
    public void onAnimationEnd(Animation animation) {

    }
    @Override
    public void onAnimationRepeat(Animation animation) {

    }
}
