/*
 * Builds one tag chip that cannot be clicked. It labels the inflated LoadingButtonView with the
 * tag name and colors it from the tag's hex code when that code parses.
 */
package com.belsatro.view;

import android.content.Context;
import android.graphics.Color;
import android.widget.FrameLayout;

import com.belsatro.models.EventTag;
import com.engiollc.belsatro.R;

public class EventTagListItemView extends FrameLayout {

    public EventTagListItemView(Context context, EventTag tag) {
        super(context);

        inflate(context, R.layout.event_tag_list_item, this);

        LoadingButtonView tagButton = findViewById(R.id.event_tag_list_item);
        tagButton.setClickable(false);
        tagButton.setText(tag.name);

        // Color.parseColor throws on an unparseable string, so the catch keeps the layout's own
        // background instead of failing construction.
        try {
            tagButton.setBackgroundColor(Color.parseColor(tag.colorHexCode));
        } catch (Exception ex) {
            // invalid color, just don't change the background
        }
    }
}
