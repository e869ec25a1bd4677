/*
 * UI test of the create-event form. Submitting empty or invalid fields shows one message at a
 * time, in field order. Only the final valid submission creates an event, which opens while the
 * form closes, and the event is then read back over the API to compare every field.
 */
package com.belsatro.activity;

import static com.belsatro.EventListSteps.*;
import static com.belsatro.SignInSteps.signIn;
import static host.AppStart.*;
import static org.junit.Assert.*;

import android.app.Activity;

import com.belsatro.ui.events.EventsFragment;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CreateEventActivityTest {
    static void submitShows(CreateEventActivity form, String message) {
        form.submitButton.button.performClick();
        // Waits for the message and for the button to be enabled again, so each attempt has
        // finished before the next field changes.
        assertTrue(message, waitFor(() -> form.statusView.getText().toString().equals(message) && form.submitButton.button.isEnabled()));
    }

    @Test
    public void requiredFieldsUnknownTailThenCreatedEventOpens() throws Exception {
        tab(signIn("sam@skyline.example", "Vendor#2").get(), 0, EventsFragment.class).createEventHeaderButton.performClick();
        CreateEventActivity form = (CreateEventActivity) next();

        submitShows(form, "Please enter the airport");
        form.airportField.setText("iad");
        submitShows(form, "Please enter the tail number.");
        form.tailNumberField.setText("N401NW");
        submitShows(form, "Please enter the discrepancy summary.");
        // The nanosecond suffix makes the text unique, so the search at the end counts only this
        // run's event.
        String text = "Cabin door seal worn " + System.nanoTime();
        form.discrepancyField.setText(text);
        form.tailNumberField.setText("N999ZZ");
        submitShows(form, "Invalid tail number.");
        // A partial tail number is refused rather than matched to a longer one.
        form.tailNumberField.setText("N40");
        submitShows(form, "Invalid tail number.");
        form.tailNumberField.setText("n402nw");
        form.ataField.setText("99");
        // The lower-case tail now passes, and ATA 99 produces the creation error.
        submitShows(form, "There was an error creating the event.");

        form.ataField.setText("29");
        form.gateField.setText("7");
        form.submitButton.button.performClick();
        Activity opened = next();
        assertTrue(opened instanceof EventActivity);
        assertTrue(form.isFinishing());
        long id = opened.getIntent().getLongExtra("id", 0);
        JsonObject made = api("GET", "/events/" + id + "/", "sam@skyline.example", null);
        // Worked example of the expected string: the lower-case "iad" and "n402nw" come back as
        // IAD and N402NW, followed by ATA 29, gate 7 and vendor 2.
        assertEquals(text + " N402NW IAD 29 7 2", made.get("discrepancy").getAsString() + " "
                + made.getAsJsonObject("aircraft").get("registration_number").getAsString() + " " + made.get("location_id").getAsString()
                + " " + made.getAsJsonObject("ata_chapter").get("ata_code").getAsString() + " " + made.get("gate").getAsString()
                + " " + made.getAsJsonObject("vendor").get("id").getAsLong());
        // The search must find exactly one event, so none of the refused attempts created one.
        assertEquals("only the accepted form made an event", 1,
                api("GET", "/events/?search=" + text.replace(' ', '+'), "sam@skyline.example", null).get("count").getAsInt());
    }
}
