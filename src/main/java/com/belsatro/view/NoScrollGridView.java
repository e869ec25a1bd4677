/*
 * Grid view that, when its height is wrap_content, measures tall enough to show every row, so it
 * can sit inside a scrolling parent without scrolling itself.
 */
package com.belsatro.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.GridView;

public class NoScrollGridView extends GridView {

    public NoScrollGridView(Context context) {
        super(context);
    }

    public NoScrollGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NoScrollGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int heightMeasureSpecNew;
        if (getLayoutParams().height == ViewGroup.LayoutParams.WRAP_CONTENT) {
            // Integer.MAX_VALUE >> 2 is a very large size that still fits in the MeasureSpec size
            // bits. With AT_MOST, the GridView sizes itself to all its rows.
            heightMeasureSpecNew = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        } else {
            heightMeasureSpecNew = heightMeasureSpec;
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpecNew);
    }
}
