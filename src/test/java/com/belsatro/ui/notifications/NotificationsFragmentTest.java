/*
 * Robolectric tests for the notifications tab against the backend. A second account posts messages
 * to an event through api, and the signed-in viewer's list is then checked for paging,
 * pull-to-refresh and tapping a row, which must open the event and mark the notification read on
 * the server. A last test checks how the notification time is formatted.
 */
package com.belsatro.ui.notifications;

import static com.belsatro.EventListSteps.*;
import static com.belsatro.SignInSteps.signIn;
import static host.AppStart.*;
import static org.junit.Assert.*;

import android.app.Activity;

import com.belsatro.activity.EventActivity;
import com.belsatro.models.Notification;
import com.belsatro.util.InMemoryCache;
import com.belsatro.view.NotificationListCardView;
import com.engiollc.belsatro.R;
import com.google.gson.JsonElement;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotificationsFragmentTest {
    static void message(long event, String text) throws Exception {
        // The text is placed into the JSON body without escaping, so callers must pass text with
        // no quotes or backslashes.
        api("POST", "/events/" + event + "/messages/", "lee@skyline.example", "{\"message\":\"" + text + "\"}");
    }

    static boolean readOnServer(long id) {
        try {
            // Only the first page of results is searched, and no page parameter is sent. The
            // tapped notification is the newest one, so it is on that page.
            for (JsonElement n : api("GET", "/events/notifications/", "sam@skyline.example", null).getAsJsonArray("results"))
                if (n.getAsJsonObject().get("id").getAsLong() == id) return n.getAsJsonObject().get("read").getAsBoolean();
            // False is returned both when the notification is unread and when it is absent, so
            // waitFor simply keeps polling.
            return false;
        } catch (Exception e) {
            // The checked exception is wrapped because this method is called from a waitFor
            // lambda.
            throw new IllegalStateException(e);
        }
    }

    static boolean newestSays(NotificationsFragment f, String text) {
        // Index 0 of the cache is taken as the newest notification.
        return !f.loading && !InMemoryCache.notifications.isEmpty() && InMemoryCache.notifications.get(0).notificationMarkup.contains(text);
    }

    @Test
    public void listPagesRefreshesAndATapMarksReadAndOpensTheEvent() throws Exception {
        long event = newEvent("lee@skyline.example", 2, "DCA", "Lav smoke detector fault");
        // Together with the event's creation, these 21 messages give the viewer 22 notifications.
        for (int i = 0; i < 21; i++) message(event, "Note " + i);
        NotificationsFragment f = tab(signIn("sam@skyline.example", "Vendor#2").get(), R.id.navigation_notifications, NotificationsFragment.class);
        assertTrue(waitFor(() -> newestSays(f, "Note 20")));
        assertEquals("N401NW", InMemoryCache.notifications.get(0).tailNumber);
        // The 22nd newest, the event's creation, is on the second page of 20.
        f.notificationListView.setSelection(InMemoryCache.notifications.size() - 1);
        assertTrue(waitFor(() -> !f.loading && InMemoryCache.notifications.stream().anyMatch(n -> "event_created".equals(n.type) && n.eventID == event)));
        // After the second page arrives, the adapter must show every cached notification.
        assertEquals(InMemoryCache.notifications.size(), f.adapter.getCount());

        message(event, "After refresh");
        f.notificationListView.setSelection(0);
        // Waiting until the top row is on screen makes getChildAt(0) below return the newest
        // notification, the one added by the refresh.
        waitFor(() -> f.notificationListView.getFirstVisiblePosition() == 0);
        swipeDown(f.refreshLayout);
        assertTrue(waitFor(() -> newestSays(f, "After refresh")));

        NotificationListCardView row = (NotificationListCardView) f.notificationListView.getChildAt(0);
        Notification tapped = row.notification;
        // The row starts unread, so a true value from readOnServer can only come from the tap.
        assertFalse(tapped.read);
        row.wrapper.performClick();
        Activity opened = next();
        assertTrue(opened instanceof EventActivity);
        assertEquals(event, opened.getIntent().getLongExtra("id", 0));
        assertTrue(waitFor(() -> readOnServer(tapped.id)));
    }

    @Test
    public void timeKeepsTwoDigitMinutes() {
        Notification n = new Notification();
        n.timeCreated = "2024-03-01T15:05:00";
        // The hour 15 must print as 3, the minute must keep its leading zero as 05, and no space
        // may come before PM.
        assertEquals("Mar 1, 3:05PM", n.getLocalTimeCreated());
    }
}
