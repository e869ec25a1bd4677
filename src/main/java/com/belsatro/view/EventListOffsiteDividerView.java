/*
 * A fixed divider row for the event list. It only inflates its layout and holds no state or data.
 */
package com.belsatro.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.engiollc.belsatro.R;

public class EventListOffsiteDividerView extends LinearLayout {
    public EventListOffsiteDividerView(final Context context, AttributeSet attrs) {
        super(context, attrs);
        LinearLayout.inflate(context, R.layout.event_list_offsite_divider, this);
    }
}
