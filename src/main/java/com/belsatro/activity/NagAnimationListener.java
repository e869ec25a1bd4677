/*
 * When the arrival nag finishes sliding away, it is hidden and the action recorded in nagOpener is
 * resumed.
 */
package com.belsatro.activity;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;

public class NagAnimationListener implements Animation.AnimationListener {

    private final EventActivity activity;

    public NagAnimationListener(EventActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        activity.arrivalNagWrapper.setVisibility(View.GONE);

        switch (activity.nagOpener) {
            case ADD_MEDIA:
                // Resuming ADD_MEDIA slides in the add-media panel, which keeps the overlay up.
                activity.showPanel(activity.addMediaWrapper);
                break;
            case COMMENT:
                // commentPending is still set, so this focus opens the message input instead of
                // nagging again. The black overlay is dropped and panelOpen cleared, since no
                // panel stays open.
                activity.messageText.requestFocus();
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.showSoftInput(activity.messageText, 0);
                }
                activity.blackOverlay.setVisibility(View.GONE);
                activity.panelOpen = false;
                activity.messageOverlay.setVisibility(View.VISIBLE);
                break;
            case SELECT_STATUS:

                // Status options open only if the event has arrived by now; otherwise the overlay
                // closes with no panel.
                if (activity.currentEvent.hasArrived()) {
                    activity.showPanel(activity.statusOptionsWrapper);
                } else {
                    activity.blackOverlay.setVisibility(View.GONE);
                    activity.panelOpen = false;
                }
                break;
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }
}
