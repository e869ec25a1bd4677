/*
 * Turns each notification into a card view for a list, reusing the recycled view when the list
 * supplies one.
 */
package com.belsatro.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.belsatro.models.Notification;
import com.belsatro.view.NotificationListCardView;

import java.util.ArrayList;

public class NotificationsListViewAdapter extends ArrayAdapter<Notification> {
    public Context context;

    public NotificationsListViewAdapter(Context context) {
        super(context, -1, new ArrayList<Notification>());
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        NotificationListCardView notificationCardView;
        if (convertView == null) {
            notificationCardView = new NotificationListCardView(context, null);
        } else {
            // The cast holds because this getView returns only NotificationListCardView, so any
            // view it recycles is one.
            notificationCardView = (NotificationListCardView) convertView;
        }
        // The card is rebound on every call, so a recycled card shows the notification at this
        // position.
        notificationCardView.setNotification(getItem(position));
        return notificationCardView;
    }
}
