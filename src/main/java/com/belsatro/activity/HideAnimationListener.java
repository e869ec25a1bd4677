/*
 * Ends every slide-down started by hidePanel. Whichever panel was animating, it hides all six
 * panel views and the black overlay and clears panelOpen, so later hidePanel calls are ignored
 * until a panel is shown again.
 */
package com.belsatro.activity;

import android.view.View;
import android.view.animation.Animation;

public class HideAnimationListener implements Animation.AnimationListener {

    private final EventActivity activity;

    public HideAnimationListener(EventActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        activity.checkedInWrapper.setVisibility(View.GONE);
        activity.addMediaWrapper.setVisibility(View.GONE);
        activity.mediaSelector.setVisibility(View.GONE);
        activity.blackOverlay.setVisibility(View.GONE);
        activity.statusOptionsWrapper.setVisibility(View.GONE);
        activity.notificationUpdateConfirm.setVisibility(View.GONE);
        activity.panelOpen = false;
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }
}
