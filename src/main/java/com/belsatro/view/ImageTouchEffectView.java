/*
 * Image view that darkens its drawable while a finger is down. It fires the click on touch-down
 * rather than on release. Subclasses such as FlashLightButtonView receive their clicks through
 * this listener.
 */
package com.belsatro.view;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

public class ImageTouchEffectView extends AppCompatImageView {

    public ImageTouchEffectView(Context context) {
        this(context, null);
    }

    public ImageTouchEffectView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ImageTouchEffectView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        // Tints the image with black at alpha 0x77 while pressed. This requires an
                        // image drawable, because getDrawable() is used unchecked.
                        getDrawable().setColorFilter(0x77000000, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        // callOnClick runs the click listener at once. Returning true claims the
                        // gesture, so the later up or cancel still reaches this listener and
                        // clears the tint.
                        callOnClick();
                        return true;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        getDrawable().clearColorFilter();
                        invalidate();
                        break;
                    }
                }
                // Up, cancel and any other action, such as a move, are not consumed here.
                return false;
            }
        });
    }
}
