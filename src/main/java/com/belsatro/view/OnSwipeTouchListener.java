/*
 * Feeds every touch on the view to a GestureDetector. Its listener reports a single tap as onTap
 * and an upward fling as onSwipeUp, and both are empty until a subclass overrides them. Distances
 * and velocities are in the pixel units that MotionEvent and GestureDetector report.
 */
package com.belsatro.view;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Turns touches into a tap or an upward swipe; subclasses override the one they need.
 */
public class OnSwipeTouchListener implements View.OnTouchListener {

    private static final int SWIPE_THRESHOLD = 100;
    private static final int SWIPE_VELOCITY_THRESHOLD = 100;

    private final GestureDetector gestureDetector;

    public OnSwipeTouchListener(Context context) {
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Must claim the down event, or no later event of the gesture arrives.
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                onTap();
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // The first event of a fling can be null, so such a fling is ignored.
                if (e1 == null) {
                    return false;
                }
                // Example: a fling from y 400 to y 250 that moves 30 px sideways gives diffY -150.
                // That is past the 100 threshold and larger than the sideways move, so it counts
                // as a swipe up if the vertical speed exceeds 100.
                float diffY = e2.getY() - e1.getY();
                // Mostly vertical, far and fast enough, and upward.
                if (Math.abs(diffY) > Math.abs(e2.getX() - e1.getX()) && diffY < -SWIPE_THRESHOLD
                        && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
                    onSwipeUp();
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    public void onTap() {
    }

    public void onSwipeUp() {
    }
}
