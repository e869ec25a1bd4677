/*
 * Feeds event feed cards to a list, with an optional tag-list row ahead of them when tags is
 * non-empty. getCount adds that row, and getView shifts the later positions down by one to index
 * the stored items.
 */
package com.belsatro.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.belsatro.activity.EventActivity;
import com.belsatro.models.EventFeedItem;
import com.belsatro.models.EventTag;
import com.belsatro.view.EventFeedItemCardView;
import com.belsatro.view.EventTagListView;

import java.util.ArrayList;
import java.util.List;

public class EventFeedListViewAdapter extends ArrayAdapter<EventFeedItem> {
    public EventActivity activity;
    public List<EventTag> tags;

    public EventFeedListViewAdapter(EventActivity activity) {
        super(activity, -1, new ArrayList<EventFeedItem>());
        this.activity = activity;
    }

    @Override
    public int getCount() {
        int count = super.getCount();
        // An extra first row holds the tag list when there are tags
        if (tags != null && !tags.isEmpty()) {
            count++;
        }
        return count;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        boolean isTagsTop = tags != null && !tags.isEmpty();
        if (isTagsTop && position == 0) {
            // The tag row is built fresh on each call, not recycled.
            return new EventTagListView(activity, tags);
        } else {
            // isTop and isLast come from the row index before the shift, so with a tag row no card
            // is marked top; with three items and tags, row 3 is the last card and maps to item 2.
            boolean isTop = position == 0;
            boolean isLast = (position == getCount() - 1);
            if (isTagsTop) {
                position--;
            }
            EventFeedItemCardView cardView = convertView != null && convertView instanceof EventFeedItemCardView ? (EventFeedItemCardView) convertView : new EventFeedItemCardView(activity, null);
            cardView.bind(getItem(position), isTop, isLast);
            return cardView;
        }
    }
}
