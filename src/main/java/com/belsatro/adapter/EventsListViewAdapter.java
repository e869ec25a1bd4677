/*
 * Turns each event into a card view for a list, reusing a recycled card when one is passed in and
 * building a divider view for entries with no event.
 */
package com.belsatro.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.belsatro.models.Event;
import com.belsatro.view.EventListCardView;
import com.belsatro.view.EventListOffsiteDividerView;

import java.util.ArrayList;

public class EventsListViewAdapter extends ArrayAdapter<Event> {
    public Context context;

    public EventsListViewAdapter(Context context) {
        super(context, -1, new ArrayList<Event>());
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Event event = getItem(position);
        // A null entry marks the divider before offsite events
        if (event == null) {
            // The divider is made anew each time, because only card views pass the reuse check
            // below.
            return new EventListOffsiteDividerView(context, null);
        } else {
            // A recycled view that is not a card, such as a divider, is replaced by a new card.
            EventListCardView eventCardView = convertView == null || !(convertView instanceof EventListCardView) ? new EventListCardView(context, null) : (EventListCardView) convertView;
            eventCardView.setEvent(event);
            return eventCardView;
        }
    }
}
