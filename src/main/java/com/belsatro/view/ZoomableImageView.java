/*
 * Holds a pinch-zoom scale range in fields, 0.6 to 8.0 by default. Changes to minScale or maxScale
 * reach the zoom view only when applyScaleRange passes them to setScaleRange.
 */
package com.belsatro.view;

import android.content.Context;
import android.util.AttributeSet;

import com.jsibbold.zoomage.ZoomageView;

/**
 * A pinch-zoom image view whose scale range is set through fields, then applied with
 * applyScaleRange.
 */
public class ZoomableImageView extends ZoomageView {

    public float minScale = 0.6F;
    public float maxScale = 8.0F;
    public float[] startValues;

    public ZoomableImageView(Context context) {
        this(context, null);
    }

    public ZoomableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void applyScaleRange() {
        setScaleRange(minScale, maxScale);
    }
}
