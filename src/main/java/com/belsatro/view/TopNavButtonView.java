/*
 * Styles a text label as a centered, clickable tab whose color and weight switch between a
 * highlighted look and a plain look.
 */
package com.belsatro.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import com.engiollc.belsatro.R;

/**
 * A tab label in a top navigation bar; the highlighted tab is bold and blue.
 */
public class TopNavButtonView extends AppCompatTextView {

    public TopNavButtonView(Context context) {
        this(context, null);
    }

    public TopNavButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setClickable(true);
        // Every tab starts in the plain look until a caller highlights it.
        setHighlighted(false);
    }

    public void setText(String text) {
        super.setText(text);
    }

    public void setHighlighted(boolean highlighted) {
        // Plain tabs use the black50 color with normal weight.
        setTextColor(ContextCompat.getColor(getContext(), highlighted ? R.color.flatBlue : R.color.black50));
        setTypeface(null, highlighted ? Typeface.BOLD : Typeface.NORMAL);
    }
}
