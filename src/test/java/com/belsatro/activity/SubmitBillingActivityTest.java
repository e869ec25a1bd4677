/*
 * Covers submitting a completed event for billing. An event is created and moved through checkin
 * to checkout_complete over the backend API, and the completed list shows it as not submitted. The
 * card's menu opens SubmitBillingActivity; after submitting, the card reads Submitted and loses
 * its menu, and a second submission must fail on screen. refused checks the backend rules
 * directly, treating both a null answer and an exception as a refusal. The second test round-trips
 * an Event with nested billing and call data through Java serialization.
 */
package com.belsatro.activity;

import static com.belsatro.EventListSteps.*;
import static com.belsatro.SignInSteps.signIn;
import static host.AppStart.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.belsatro.models.Event;
import com.belsatro.ui.events.EventsFragment;
import com.belsatro.view.EventListCardView;
import com.google.gson.Gson;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SubmitBillingActivityTest {
    static void touchDown(View v) {
        // Sends only an ACTION_DOWN at (1,1), with no UP. The asserts after each call expect the
        // card's buttons to react on touch down alone.
        v.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 1, 1, 0));
    }

    static EventListCardView first(EventsFragment f) {
        // Returns null while the fragment is loading or the list has no children, so callers can
        // poll it without reading a missing child.
        return f.loading || f.eventListView.getChildCount() == 0 ? null : (EventListCardView) f.eventListView.getChildAt(0);
    }

    static boolean refused(String email, long event) {
        try {
            // An empty JSON body is sent, so a refusal here rests on the event's state or the
            // caller's permission alone.
            return api("POST", "/events/" + event + "/billing_info/", email, "{}") == null;
        } catch (Exception e) {
            return true;
        }
    }

    @Test
    public void cardMenuOpensBillingAndSubmittingMarksTheEventSubmitted() throws Exception {
        long event = newEvent("sam@skyline.example", 2, "IAD", "Billing check");
        // The creator can't bill while the event is still active.
        assertTrue("an active event can't be billed", refused("sam@skyline.example", event));
        // A second user moves the event to checkin and then checkout_complete, and is then checked
        // to lack billing permission.
        api("POST", "/events/" + event + "/status/", "lee@skyline.example", "{\"status\":\"checkin\"}");
        api("POST", "/events/" + event + "/status/", "lee@skyline.example", "{\"status\":\"checkout_complete\"}");
        assertTrue("no billing permission", refused("lee@skyline.example", event));

        ActivityController<MainActivity> main = signIn("sam@skyline.example", "Vendor#2");
        EventsFragment f = tab(main.get(), 0, EventsFragment.class);
        // The first load must finish before the completed tab is chosen.
        waitFor(() -> !f.loading);
        f.completedNavButton.performClick();
        // The id check makes sure the new event, and not an older completed one, is first in the
        // list.
        assertTrue("completed by lee", waitFor(() -> first(f) != null && first(f).event.id == event));
        EventListCardView card = first(f);
        assertEquals("Not Submitted for Billing", card.updatedAgo.getText().toString());
        assertEquals(View.VISIBLE, card.menuButton.getVisibility());
        touchDown(card.menuButton);
        assertEquals(View.VISIBLE, card.submitForBillingButton.getVisibility());
        touchDown(card.submitForBillingButton);
        assertEquals(View.GONE, card.submitForBillingButton.getVisibility());

        // Main is paused here and resumed after the billing screen finishes, and the Submitted
        // text is only awaited after that resume.
        main.pause();
        SubmitBillingActivity billing = (SubmitBillingActivity) next();
        assertEquals(event, billing.eventId);
        billing.submitButton.button.performClick();
        // The billing screen finishing itself is the sign that submission succeeded.
        assertTrue(waitFor(billing::isFinishing));
        main.resume();
        assertTrue(waitFor(() -> first(f) != null && "Submitted".equals(first(f).updatedAgo.getText().toString())));
        card = first(f);
        assertEquals(event, card.event.id);
        assertEquals(View.GONE, card.menuButton.getVisibility());

        // A second submission is refused and the screen says so.
        SubmitBillingActivity again = (SubmitBillingActivity) start(
                new Intent(RuntimeEnvironment.getApplication(), SubmitBillingActivity.class).putExtra("id", event));
        // Started directly with the same "id" extra, because the card no longer offers the menu.
        // The refusal must show a status message and keep the screen open.
        again.submitButton.button.performClick();
        assertTrue(waitFor(() -> "There was an error submitting for billing.".equals(again.statusView.getText().toString())));
        assertFalse(again.isFinishing());
    }

    @Test
    public void billedEventInACallSerializes() throws Exception {
        // The JSON fills only nested objects (billing info, active calls, creator roles and an
        // organizations map). Any nested type that is not serializable would make writeObject
        // throw.
        Event e = new Gson().fromJson("{\"billing_info\":{\"id\":7},\"active_calls\":{\"active_video_chat\":{\"token\":\"t\"}},"
                + "\"creator\":{\"user_roles\":[{\"role\":\"manager\"}],\"organizations_info\":{\"2\":{}}}}", Event.class);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ObjectOutputStream(bytes).writeObject(e);
        // Reads the object back from the written bytes, so the asserts check that nested values
        // survived the round trip.
        Event copy = (Event) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals(7, copy.billingInfo.id);
        assertEquals("t", copy.activeCalls.activeVideoChat.token);
    }
}
