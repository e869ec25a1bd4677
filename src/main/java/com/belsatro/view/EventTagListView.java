/*
 * Shows a list of event tags as chips. It creates one EventTagListItemView per tag, in list order,
 * and adds each to the FlexboxLayout found in the inflated layout.
 */
package com.belsatro.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.belsatro.models.EventTag;
import com.engiollc.belsatro.R;
import com.google.android.flexbox.FlexboxLayout;

import java.util.List;

public class EventTagListView extends FrameLayout {

    public FlexboxLayout tagWrapper;

    public EventTagListView(Context context, List<EventTag> tagList) {
        super(context);

        LayoutInflater.from(context).inflate(R.layout.event_tag_list, this);

        tagWrapper = findViewById(R.id.event_tag_wrapper);

        // An empty list leaves the wrapper with no children. A null list throws here.
        for (EventTag tag : tagList) {
            EventTagListItemView tagView = new EventTagListItemView(context, tag);
            tagWrapper.addView(tagView);
        }
    }

}
