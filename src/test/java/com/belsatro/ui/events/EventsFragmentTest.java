/*
 * Robolectric tests that sign in, open the events tab and drive its list against the backend,
 * polling with waitFor on the fragment's loading flag and on InMemoryCache.events. Each test first
 * creates or relies on server events, then scrolls, swipes, clicks or types in the fragment's own
 * views, and finally reads the cached rows back through ids() and onlyAnd. The first test covers
 * paging, pull-to-refresh, the offsite section and opening an event. The second covers the
 * completed tab's search, its filter panel and its empty state. The helpers build on each other:
 * events gives a loaded fragment, and filter and search only set inputs, so every assertion after
 * them waits for the list to settle again.
 */
package com.belsatro.ui.events;

import static com.belsatro.EventListSteps.*;
import static com.belsatro.SignInSteps.signIn;
import static host.AppStart.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import com.belsatro.activity.EventActivity;
import com.belsatro.models.Event;
import com.belsatro.util.InMemoryCache;
import com.belsatro.view.AxAutoCompleteTextView;
import com.belsatro.view.EventListCardView;
import com.belsatro.view.EventListOffsiteDividerView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EventsFragmentTest {
    /** The events tab of the user, once its first rows are in and no request is out. */
    static EventsFragment events(String email, String password) throws Exception {
        // The wait matters because the tab can be shown before its first page arrives; without it,
        // ids() could read an empty cache.
        EventsFragment f = tab(signIn(email, password).get(), 0, EventsFragment.class);
        waitFor(() -> !f.loading && !InMemoryCache.events.isEmpty());
        return f;
    }

    static List<Long> ids() {
        List<Long> ids = new ArrayList<>();
        // A null cache entry becomes a null id, so callers can find the offsite header row with
        // indexOf(null).
        for (Event e : InMemoryCache.events) ids.add(e == null ? null : e.id);
        return ids;
    }

    /** No request is out, every listed row is an event passing the check, and the wanted one is among them. */
    static boolean onlyAnd(EventsFragment f, long wanted, Predicate<Event> check) {
        // A null row fails the check, so this is always false while the offsite header is listed.
        return !f.loading && ids().contains(wanted) && InMemoryCache.events.stream().allMatch(e -> e != null && check.test(e));
    }

    static void filter(EventsFragment f, AxAutoCompleteTextView field, String text) {
        f.filterButton.performClick();
        field.setText(text);
        // Applying only after the suggestion list has exactly one entry makes sure the typed text
        // has resolved to a single choice before the filters are sent.
        waitFor(() -> field.getAdapter().getCount() == 1);
        f.applyFiltersButton.performClick();
        pass(500);
    }

    static void search(EventsFragment f, String text) {
        // No button is pressed, so the test relies on the text change alone to start the request;
        // pass(300) gives it time before callers begin polling.
        f.searchText.setText(text);
        pass(300);
    }

    @Test
    public void liveListPagesThenOffsiteEventsRefreshesAndOpensAnEvent() throws Exception {
        // Ids are kept in creation order, so mine.get(9) is the newest before the refresh and
        // mine.get(10) is the newest after it.
        List<Long> mine = new ArrayList<>();
        for (int i = 0; i < 10; i++) mine.add(newEvent("sam@skyline.example", 2, "IAD", "Paging check " + i));
        // This event is made under a different account, so it should appear only below the offsite
        // header.
        long offsite = newEvent("dana@northwind.example", 0, "ORD", "Offsite check");
        EventsFragment f = events("sam@skyline.example", "Vendor#2");
        assertEquals("newest first", mine.get(9), ids().get(0));
        mine.add(newEvent("sam@skyline.example", 2, "IAD", "Refresh check"));
        swipeDown(f.refreshLayout);
        // The non-empty guard keeps get(0) from throwing while the refresh briefly leaves the list
        // empty.
        assertTrue(waitFor(() -> !ids().isEmpty() && mine.get(10).equals(ids().get(0))));

        // Reading down the list brings the next page, then the offsite events under their header.
        for (int i = 0; i < 10 && !ids().contains(offsite); i++) {
            // Selecting the last row asks for more. The loop stops after ten rounds, so a list
            // that never reaches the offsite events fails the asserts below rather than hanging.
            f.eventListView.setSelection(InMemoryCache.events.size() - 1);
            // Each round waits until the request is done and either the offsite event has arrived
            // or the list end is on screen.
            waitFor(() -> !f.loading && (ids().contains(offsite) || f.eventListView.getLastVisiblePosition() == ids().size() - 1));
        }
        List<Long> ids = ids();
        // If no null row is present this is -1, and the position checks below fail.
        int header = ids.indexOf(null);
        assertTrue(ids.containsAll(mine) && ids.contains(101L) && ids.contains(102L) && ids.indexOf(101L) < header);
        // The first and last null being at the same index proves there is exactly one header.
        assertEquals(header, ids.lastIndexOf(null));
        assertTrue(ids.indexOf(offsite) == header + 1 && ids.indexOf(103L) > header);
        // Rows above the header must have readOnly false and rows below it readOnly true; the
        // header row itself is skipped because it is null.
        for (int i = 0; i < ids.size(); i++) if (i != header) assertEquals(i > header, InMemoryCache.events.get(i).readOnly);
        f.eventListView.setSelection(header);
        assertTrue(waitFor(() -> f.eventListView.getFirstVisiblePosition() == header));
        assertTrue(f.eventListView.getChildAt(0) instanceof EventListOffsiteDividerView);
        EventListCardView card = (EventListCardView) f.eventListView.getChildAt(1);
        assertEquals(View.VISIBLE, card.offSiteLabel.getVisibility());

        // The header row opens nothing; an event row opens that event.
        f.eventListView.performItemClick(null, header, 0);
        // A header click must start no activity at all, so nothing is queued for
        // peekNextStartedActivity.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
        f.eventListView.performItemClick(card, header + 1, 0);
        Activity opened = next();
        assertTrue(opened instanceof EventActivity);
        // The opened screen gets the event id and the read-only flag through its intent extras.
        assertEquals(offsite, opened.getIntent().getLongExtra("id", 0));
        assertTrue(opened.getIntent().getBooleanExtra("readOnly", false));
    }

    @Test
    public void completedTabSearchFiltersAndEmptyState() throws Exception {
        EventsFragment f = events("sam@skyline.example", "Vendor#2");
        // The search and filter bar is hidden on the default tab and only appears after switching
        // to the completed tab.
        assertEquals(View.GONE, f.searchAndFilterWrapper.getVisibility());
        f.completedNavButton.performClick();
        // Both 104 and 105 must be listed, and every row must be inactive.
        assertTrue(waitFor(() -> onlyAnd(f, 104, e -> !e.isActive()) && ids().contains(105L)));
        assertEquals(View.VISIBLE, f.searchAndFilterWrapper.getVisibility());

        search(f, "galley");
        // The lowercased discrepancy must contain the word, so case is ignored on the event side.
        assertTrue(waitFor(() -> onlyAnd(f, 105, e -> e.discrepancy.toLowerCase().contains("galley"))));
        search(f, "");
        // Clearing the text must bring back the full completed list, with both events present.
        assertTrue(waitFor(() -> onlyAnd(f, 104, e -> true) && ids().contains(105L)));

        // The airport is typed in lower case, but the listed rows must carry the code "JFK"
        // exactly.
        filter(f, f.airportCodeFilter, "jfk");
        assertTrue(waitFor(() -> onlyAnd(f, 105, e -> e.locationID.equals("JFK"))));
        assertEquals(View.VISIBLE, f.filterAppliedIndicator.getVisibility());
        // The filter panel is opened first, because the clear button is used from inside it.
        f.filterButton.performClick();
        f.clearFiltersButton.performClick();
        assertTrue(waitFor(() -> onlyAnd(f, 104, e -> true) && ids().contains(105L)));
        assertEquals(View.GONE, f.filterAppliedIndicator.getVisibility());
        filter(f, f.airplaneFilter, "N733NW");
        assertTrue(waitFor(() -> onlyAnd(f, 104, e -> e.aircraft.registrationNumber.equals("N733NW"))));
        f.airplaneFilter.clear();
        filter(f, f.ataCodeFilter, "24");
        assertTrue(waitFor(() -> onlyAnd(f, 105, e -> e.ataChapter.ataCode.equals("24"))));

        search(f, "no such words");
        // Visibility is polled because the empty state only appears after the request for the
        // search returns.
        assertTrue(waitFor(() -> f.noActiveEventsHolder.getVisibility() == View.VISIBLE));
        assertEquals("No Completed Events", f.noEventHeaderText.getText().toString());
        assertTrue(f.noEventsText.getText().toString().startsWith("Your search did not return any events."));
    }
}
