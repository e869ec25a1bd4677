/*
 * An edit text that tells a listener about the Back key before the input method handles it,
 * passing the field and its current text. The listener fires only on key release, and the event
 * then goes through normal key dispatch.
 */
package com.belsatro.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.appcompat.widget.AppCompatEditText;

public class EditTextBackEvent extends AppCompatEditText {
    public EditTextImeBackListener imeBackListener;

    public EditTextBackEvent(Context context) {
        super(context);
    }

    public EditTextBackEvent(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditTextBackEvent(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // Reacting to ACTION_UP alone means one Back press notifies once, not once for the
            // press and again for the release.
            if (event.getAction() == KeyEvent.ACTION_UP) {
                if (imeBackListener != null) {
                    imeBackListener.onImeBack(this, getText().toString());
                }
            }
        }
        // Dispatch continues whether or not a listener exists, so the listener cannot stop the
        // Back key.
        return super.dispatchKeyEvent(event);
    }

    public void setOnEditTextImeBackListener(EditTextImeBackListener listener) {
        imeBackListener = listener;
    }

    public interface EditTextImeBackListener {
        public abstract void onImeBack(EditTextBackEvent ctrl, String text);
    }
}
