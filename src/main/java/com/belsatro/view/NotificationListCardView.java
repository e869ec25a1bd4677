/*
 * A card in the notification list. setNotification fills the title, subtitle and icon and shades
 * the card by read state. A tap sends a PUT that marks the notification read on the server, marks
 * the local model read and greys the card at once. It then opens EventActivity with the event id
 * and tail number. setNotification must run before the first tap, because the click handler reads
 * notification without a check.
 */
package com.belsatro.view;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belsatro.activity.EventActivity;
import com.belsatro.api.Api;
import com.belsatro.models.Notification;
import com.belsatro.util.Utils;
import com.engiollc.belsatro.R;

import java.util.HashMap;

public class NotificationListCardView extends LinearLayout {

    public Context context;
    public Notification notification;

    public TextView titleView;
    public TextView subtitleView;
    public TextView iconView;
    public LinearLayout wrapper;

    public NotificationListCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        // With a root given, inflate attaches the layout to this card and returns the card, so the
        // lookups below search the card itself.
        View rootView = LinearLayout.inflate(context, R.layout.notification_list_view, this);

        titleView = rootView.findViewById(R.id.notificaton_title);
        subtitleView = rootView.findViewById(R.id.notificaton_subtitle);
        iconView = rootView.findViewById(R.id.notification_image);
        wrapper = rootView.findViewById(R.id.notification_wrapper);

        wrapper.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                long notificationID = notification.id;
                HashMap<String, Object> params = new HashMap<>();
                params.put("read", true);

                // Both callbacks are null and the result is not awaited, so the card shows as read
                // whatever the server answers.
                Api.instance.sendJson(Api.PostType.PUT, "/events/notifications/" + notificationID + "/", params, null, null);

                notification.read = true;
                wrapper.setBackgroundResource(R.color.whiteTwo);

                Intent intent = new Intent(context, EventActivity.class);
                intent.putExtra("id", notification.eventID);
                intent.putExtra("aircraftTail", notification.tailNumber);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                context.startActivity(intent);
            }
        });
    }

    public void setNotification(Notification notification) {
        this.notification = notification;

        titleView.setText(Utils.formatHtml(notification.notificationMarkup));
        // The subtitle reads as the local creation time and the tail number, joined by a bullet.
        subtitleView.setText(this.notification.getLocalTimeCreated() + " \u2022 " + this.notification.tailNumber);

        iconView.setText(this.notification.getNotificationImage());

        // Read cards use whiteTwo and unread cards use white, the same color the click handler
        // applies on a tap.
        wrapper.setBackgroundResource(this.notification.read ? R.color.whiteTwo : R.color.white);
    }
}
