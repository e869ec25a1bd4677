/*
 * Makes the image as tall as it is wide by measuring with the width's spec for both sides.
 */
package com.belsatro.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image view as tall as it is wide, for grid cells.
 */
public class SquareImageVIew extends AppCompatImageView {

    public SquareImageVIew(Context context) {
        this(context, null);
    }

    public SquareImageVIew(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // An exact width of 120 px therefore yields a 120 px height, whatever the layout asked for
        // the height.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
}
