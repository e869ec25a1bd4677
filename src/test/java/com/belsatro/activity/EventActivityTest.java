/*
 * UI tests of a single event's screen. They cover status changes through arrival, a check-in
 * conflict and completion; comments and vendor notes behind the arrival prompt; a failed load and
 * an offline send; silencing notifications; and feed rows for tags, struck media and linked
 * replies. Setup and checks go over the API as the signed-in user, through checkIn and the shared
 * steps. After each test the user is checked back in on event 101, so every test starts from the
 * same check-in.
 */
package com.belsatro.activity;

import static com.belsatro.SignInSteps.signIn;
import static com.belsatro.activity.EventScreenSteps.*;
import static host.AppStart.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import com.belsatro.api.Api;
import com.belsatro.view.EventFeedItemCardView;
import com.belsatro.view.EventTagListView;
import com.belsatro.view.LoadingButtonView;
import com.engiollc.belsatro.R;
import com.google.gson.JsonObject;

import java.io.IOException;

import okhttp3.OkHttpClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EventActivityTest {

    /** Checks Sam in on the event over the API, first checking out of any event in the way. */
    static void checkIn(long id) throws Exception {
        JsonObject r = api("POST", "/events/" + id + "/status/", SAM, "{\"status\":\"checkin\"}");
        // A reply whose status mentions "already" carries the event the user is checked in on;
        // that event is checked out and the check-in is retried once.
        if (r.get("status").getAsString().contains("already")) {
            api("POST", "/events/" + r.getAsJsonObject("event").get("id").getAsLong() + "/status/", SAM, "{\"status\":\"checkout\"}");
            api("POST", "/events/" + id + "/status/", SAM, "{\"status\":\"checkin\"}");
        }
    }

    @After
    public void backOn101() throws Exception {
        checkIn(101);
    }

    /**
     * The feed header button's text shows the user's current status on the event.
     */
    static String header(EventActivity a) {
        return a.feedHeaderButton.button.getText().toString();
    }

    static void pick(EventActivity a, View option) {
        option.performClick();
        // A status option takes effect only when applied.
        a.applyStatusButton.button.performClick();
    }

    @Test
    public void arriveCheckInThroughConflictAndComplete() throws Exception {
        long other = newEvent(), id = newEvent();
        // Checking in on another event first sets up the conflict this test walks through.
        checkIn(other);
        signIn(SAM, "Vendor#2");
        EventActivity a = open(id);
        assertEquals("N401NW - IAD", a.headerText.getText().toString());
        assertEquals(View.VISIBLE, a.mainDisplay.getVisibility());
        assertEquals("I've Arrived", header(a));
        assertEquals("Event Created", a.feedAdapter.getItem(0).title);

        a.feedHeaderButton.button.performClick();
        assertTrue(until(() -> a.checkedInWrapper.getVisibility() == View.VISIBLE));
        assertTrue(a.checkedInText.getText().toString().startsWith("You are already checked in on N401NW at IAD."));
        assertTrue(a.currentEvent.hasArrived());
        // No: arrived, but still working on the other event
        a.checkedInNoButton.performClick();
        assertTrue(until(() -> a.checkedInWrapper.getVisibility() == View.GONE));
        assertEquals("NOT ON PLANE", header(a));

        // Completing with no check-in here fails
        a.feedHeaderButton.button.performClick();
        assertTrue(until(() -> a.statusOptionsWrapper.getVisibility() == View.VISIBLE));
        pick(a, a.completedOption);
        assertTrue(until(() -> a.statusMessageView.getVisibility() == View.VISIBLE));
        assertEquals("Failed to complete. No previous check-in was found.", a.statusMessageView.getText().toString());

        // Yes to the conflict checks out of the other event and in on this one; the panels close
        pick(a, a.activeOption);
        assertTrue(until(() -> a.checkedInWrapper.getVisibility() == View.VISIBLE));
        a.checkedInYesButton.button.performClick();
        assertTrue(until(() -> "ACTIVE".equals(header(a)) && a.checkedInWrapper.getVisibility() == View.GONE));
        assertEquals(View.GONE, a.blackOverlay.getVisibility());
        // The other event now shows this user as checked out.
        assertEquals("checkout", event(other).get("my_status").getAsString());

        a.feedHeaderButton.button.performClick();
        assertTrue(until(() -> a.statusOptionsWrapper.getVisibility() == View.VISIBLE));
        pick(a, a.completedOption);
        assertTrue(until(() -> "Inactive".equals(header(a)) && a.statusOptionsWrapper.getVisibility() == View.GONE));
        assertEquals(View.GONE, a.inputsWrapper.getVisibility());
    }

    static void focusPastArrivalPrompt(EventActivity a) {
        // Focus moves away first so the message field gains focus anew, which is what brings up
        // the arrival prompt.
        a.mainDisplay.requestFocus();
        a.messageText.requestFocus();
        assertTrue(until(() -> a.arrivalNagWrapper.getVisibility() == View.VISIBLE));
        // Declining the prompt hides it and leaves focus in the field, ready for typing.
        a.arrivalNoButton.performClick();
        assertTrue(until(() -> a.arrivalNagWrapper.getVisibility() == View.GONE && a.messageText.hasFocus()));
    }

    @Test
    public void commentAfterArrivalPromptAndVendorNote() throws Exception {
        long id = newEvent();
        signIn(SAM, "Vendor#2");
        EventActivity a = open(id);
        focusPastArrivalPrompt(a);
        a.messageText.setText("  Panel is open  ");
        // Sends through the keyboard's send action; the leading and trailing spaces are trimmed
        // from the stored message.
        a.messageText.onEditorAction(EditorInfo.IME_ACTION_SEND);
        // Two feed items: the creation entry and the new comment, with the newest at index 0.
        assertTrue(until(() -> a.feedAdapter.getCount() == 2));
        assertEquals("Panel is open", a.feedAdapter.getItem(0).rawMessage);

        focusPastArrivalPrompt(a);
        assertEquals(View.VISIBLE, a.messageTypeHelper.messageTypeTabs.getVisibility());
        // The note tab sends the next message as a vendor note, shown with a "Note: " prefix.
        a.findViewById(R.id.add_note_tab).performClick();
        a.messageText.setText("Valve on order");
        a.messageText.onEditorAction(EditorInfo.IME_ACTION_SEND);
        assertTrue(until(() -> a.feedAdapter.getCount() == 3));
        assertEquals("Vendor Note", a.feedAdapter.getItem(0).title);
        assertTrue(visibleTexts(a.feedList).contains("Note: Valve on order"));

        // After two prompts none comes again; a blank message sends nothing
        a.mainDisplay.requestFocus();
        a.messageText.requestFocus();
        settle();
        assertEquals(View.GONE, a.arrivalNagWrapper.getVisibility());
        a.messageText.setText("   ");
        a.messageText.onEditorAction(EditorInfo.IME_ACTION_SEND);
        settle();
        // A blank send must not raise the backend's feed count.
        assertEquals(2, event(id).getAsJsonArray("feed_items").size());
    }

    @Test
    public void failedLoadAndFailedSendLoseNothing() throws Exception {
        signIn(SAM, "Vendor#2");
        // An event that can't be loaded: the header button does nothing
        EventActivity gone = (EventActivity) start(new Intent(RuntimeEnvironment.getApplication(), EventActivity.class).putExtra("id", 999999L));
        assertTrue(until(() -> gone.mainDisplay.getVisibility() == View.VISIBLE));
        gone.feedHeaderButton.button.performClick();
        assertNull(gone.currentEvent);

        // A send that fails on the network puts the text back and says so
        EventActivity a = open(newEvent());
        focusPastArrivalPrompt(a);
        OkHttpClient online = Api.instance.httpClient;
        // Every request through the shared client now fails with an IOException before it reaches
        // the network.
        Api.instance.httpClient = online.newBuilder().addInterceptor(chain -> { throw new IOException("offline"); }).build();
        try {
            a.messageText.setText("Torque checked");
            a.messageText.onEditorAction(EditorInfo.IME_ACTION_SEND);
            assertTrue(until(() -> a.statusMessageView.getVisibility() == View.VISIBLE));
        } finally {
            // The real client is restored even if the wait fails, so the @After check-in and later
            // tests can reach the backend.
            Api.instance.httpClient = online;
        }
        assertEquals("Failed to send. Please try again.", a.statusMessageView.getText().toString());
        assertEquals("Torque checked", a.messageText.getText().toString());
    }

    @Test
    public void silencingNotificationsIsSavedForTheEvent() throws Exception {
        long id = newEvent();
        signIn(SAM, "Vendor#2");
        EventActivity a = open(id);
        // The prompt first offers to turn notifications off, since the event starts unsilenced.
        assertEquals("Are you sure you want to turn off notifications for this event?", a.notificationPrompt.getText().toString());
        a.notificationBell.performClick();
        assertTrue(until(() -> a.notificationUpdateConfirm.getVisibility() == View.VISIBLE));
        a.findViewById(R.id.event_notification_silence_confirm_button).performClick();
        assertTrue(until(() -> a.notificationUpdateConfirm.getVisibility() == View.GONE));
        assertEquals("Are you sure you want to turn on notifications for this event?", a.notificationPrompt.getText().toString());
        // The save is not immediate, so the backend is polled until the preference reads silenced.
        assertTrue(waitFor(() -> event(id).getAsJsonObject("user_event_notification_preference").get("silence_notifications").getAsBoolean()));
        // Opened again, the screen reads the saved setting
        assertTrue(open(id).notificationPrompt.getText().toString().contains("turn on"));
    }

    @Test
    public void feedShowsTagsStruckMediaAndLinkedMessages() throws Exception {
        signIn(SAM, "Vendor#2");
        EventActivity tagged = open(101);
        // Row 0 of event 101 is built through the adapter directly, without layout.
        View row0 = tagged.feedAdapter.getView(0, null, tagged.feedList);
        assertTrue(row0 instanceof EventTagListView);
        assertEquals("MEL", ((LoadingButtonView) row0.findViewById(R.id.event_tag_list_item)).button.getText().toString());

        EventActivity a = open(103);
        assertEquals("N402NW - DCA", a.headerText.getText().toString());
        // Row 1 of event 103 holds a struck item whose media stay hidden until asked for.
        EventFeedItemCardView struck = (EventFeedItemCardView) a.feedAdapter.getView(1, null, a.feedList);
        assertEquals(View.VISIBLE, struck.strickenWrapper.getVisibility());
        assertTrue(struck.strickenInfo.getText().toString().startsWith("This was struck by Dana Reyes on "));
        assertEquals(View.GONE, struck.imageGrid.getVisibility());
        struck.viewStrickenMediaButton.performClick();
        assertEquals(View.VISIBLE, struck.imageGrid.getVisibility());
        assertEquals(View.GONE, struck.viewStrickenMediaButton.getVisibility());
        // A reload keeps the struck media shown
        a.loadEvent(null);
        // The flag for showing struck media lives on the feed item and survives the reload.
        assertTrue(until(() -> a.currentEvent.feedItems.get(1).displayStrickenMedia));

        // Tapping the reply goes to the message it links to
        a.feedList.performItemClick(a.feedAdapter.getView(0, null, a.feedList), 0, 0);
        // Clicking the reply at position 0 selects position 2, the message it links to.
        settle();
        assertEquals(2, a.feedList.getSelectedItemPosition());
    }
}
