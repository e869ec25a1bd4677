/*
 * Helpers for UI tests on the main screen's lists and for seeding data. tab and swipeDown drive
 * views on the main looper, whose clock pass advances by hand. api and newEvent talk to the test
 * backend over HTTP with the user's email in the Authorization header, so a test can create or
 * inspect data as any user without going through the app.
 */
package com.belsatro;

import static host.AppStart.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.belsatro.activity.MainActivity;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/** Shared steps of the events, notifications, achievements and billing tests: tabs, swipes, calls to the backend as a user. */
public class EventListSteps {
    /** Taps the bottom navigation item (0 for none) and returns the fragment shown. */
    @SuppressWarnings("unchecked")
    public static <T extends Fragment> T tab(MainActivity main, int item, Class<T> type) {
        // Item 0 clicks nothing and only waits for the fragment already shown.
        if (item != 0) main.findViewById(item).performClick();
        waitFor(() -> type.isInstance(main.navHostFragment.getChildFragmentManager().getFragments().get(0)));
        // The cast relies on the wait above having seen the first child fragment be of the given
        // type.
        return (T) main.navHostFragment.getChildFragmentManager().getFragments().get(0);
    }

    /** Runs the main looper's clock forward. */
    public static void pass(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** A pull-down on a refresh layout; Robolectric animates without drawing, so the spinner's
     *  end-of-animation call, made by drawing, is made here. */
    public static void swipeDown(ViewGroup v) throws Exception {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        // Sixteen moves, from y 40 to y 640 in steps of 40, each timed y ms after the down event,
        // drag the list 630 px downward.
        for (int y = 40; y <= 640; y += 40) v.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, 100, 640, 0));
        // One second of clock time lets the refresh animation run before the spinner's end call is
        // made.
        pass(1000);
        // The spinner child is found by its class's simple name, and its public onAnimationEnd is
        // invoked through reflection.
        for (int i = 0; i < v.getChildCount(); i++)
            if (v.getChildAt(i).getClass().getSimpleName().equals("CircleImageView")) {
                Method end = v.getChildAt(i).getClass().getMethod("onAnimationEnd");
                end.setAccessible(true);
                end.invoke(v.getChildAt(i));
            }
    }

    /** Calls the backend's REST API as the user; the reply, or an exception naming a refusal's code. */
    public static JsonObject api(String method, String path, String email, String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(backend().url() + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Authorization", "ServiceAPI " + email);
        if (json != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
        }
        // Any status of 400 or more throws before the body is read, with the code in the message.
        if (c.getResponseCode() >= 400) throw new IllegalStateException("HTTP " + c.getResponseCode());
        return JsonParser.parseString(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /** A new active event on N401NW, by the user, for the vendor organization (0 for none). */
    public static long newEvent(String email, long vendorId, String airport, String discrepancy) throws Exception {
        // Example: vendor 0, airport IAD and discrepancy "x" send
        // {"aircraft_id":1,"airport_code":"IAD","discrepancy":"x"}; a positive vendor id adds a
        // vendor_id field.
        return api("POST", "/events/", email, "{\"aircraft_id\":1,\"airport_code\":\"" + airport + "\",\"discrepancy\":\""
                + discrepancy + "\"" + (vendorId > 0 ? ",\"vendor_id\":" + vendorId : "") + "}").get("id").getAsLong();
    }
}
