/*
 * Helpers shared by the event tests: they call the test backend over HTTP as a named user, create
 * events there, open EventActivity on one and pump the main looper until the screen catches up.
 * newEvent returns the id that open and event then take. A test usually signs in, calls newEvent
 * and open, and then polls with until or event for the result on screen or on the server. until
 * runs settle before every check, so delayed posts and animations can finish between polls.
 */
package com.belsatro.activity;

import static host.AppStart.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.robolectric.RuntimeEnvironment;

/** Shared steps of the event-screen, media, call and team-chat tests. */
final class EventScreenSteps {
    /**
     * Email of the user every helper here acts as; api sends it as the whole credential.
     */
    static final String SAM = "sam@skyline.example";

    /** Calls the backend stand-in as the named user, as another device or the web app would. */
    static JsonObject api(String method, String path, String email, String json) throws Exception {
        // The base URL comes from backend(), so the server must be running first; path is appended
        // unchanged and has to start with a slash.
        HttpURLConnection c = (HttpURLConnection) new URL(backend().url() + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Authorization", "ServiceAPI " + email);
        // Only a non-null body turns on output, so GET calls send nothing.
        if (json != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) { out.write(json.getBytes(StandardCharsets.UTF_8)); }
        }
        // A status of 400 or more reads the error stream instead, so a failed call still returns
        // its JSON body rather than throwing; a body that is not a JSON object makes
        // getAsJsonObject throw.
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    /** The event as the backend holds it for Sam. */
    static JsonObject event(long id) {
        // Checked exceptions are wrapped so this can be called inside a waitFor lambda.
        try {
            return api("GET", "/events/" + id, SAM, null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** A fresh active event on N401NW at IAD with Sam's vendor, created by Sam. */
    static long newEvent() throws Exception {
        return api("POST", "/events/", SAM, "{\"aircraft_id\":1,\"vendor_id\":2,\"airport_code\":\"IAD\",\"discrepancy\":\"Test squawk\"}")
                .get("id").getAsLong();
    }

    /** Opens the event as the events list does and waits until it shows. */
    static EventActivity open(long id) throws Exception {
        // The tail and location extras are fixed values, so they match only events made by
        // newEvent.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EventActivity.class)
                .putExtra("id", id).putExtra("aircraftTail", "N401NW").putExtra("location", "IAD");
        EventActivity a = (EventActivity) start(intent);
        // The screen counts as shown once currentEvent is loaded and the loading bar is gone;
        // waitFor's result is ignored, so a timeout still returns the activity.
        waitFor(() -> a.currentEvent != null && a.loadingBar.getVisibility() == View.GONE);
        return a;
    }

    /** Lets animations and delayed posts run: advances the main looper's clock. */
    static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    /** Waits, letting animations run, until the condition holds. */
    static boolean until(java.util.function.BooleanSupplier condition) {
        // Returns waitFor's verdict, false if the condition never held, so callers wrap it in
        // assertTrue.
        return waitFor(() -> {
            settle();
            return condition.getAsBoolean();
        });
    }
}
