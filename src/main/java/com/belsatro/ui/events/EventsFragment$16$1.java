package com.belsatro.ui.events;

import com.belsatro.api.responseobjects.EventsListApiResponse;
import com.belsatro.models.Event;
import com.belsatro.util.InMemoryCache;
import com.belsatro.util.Utils;
import com.engiollc.belsatro.R;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Runs on the UI thread. Merges one page into cache and adapter, or moves on to external events or
 * to the empty state.
 */
public class EventsFragment$16$1 implements Runnable {
  public final EventsFragment$16 callback;
  public final EventsListApiResponse response;

  public EventsFragment$16$1(EventsFragment$16 callback, EventsListApiResponse response) {
    this.callback = callback;
    this.response = response;
  }

  @Override
  public void run() {
    EventsFragment fragment = callback.fragment;
    // Cleared before the rows are added, so scrolling can request the next page immediately.
    fragment.loading = false;
    fragment.refreshLayout.setRefreshing(false);
    List<Event> events = InMemoryCache.events;
    // An empty reply with rows already cached skips this and adds nothing. An empty first local
    // reply starts the external query, not the empty message.
    if (events == null || response.results == null || (events.size() == 0 && response.results.size() == 0)) {
      // Local events exhausted, continue with external events
      if (!fragment.externalEvents) {
        fragment.externalHeaderPending = true;
        fragment.externalEvents = true;
        fragment.loadEvents((String) null);
        return;
      }
      fragment.loadingView.setVisibility(8);
      fragment.noActiveEventsHolder.setVisibility(0);
      fragment.refreshLayout.setVisibility(8);
      fragment.noEventHeaderText.setText(fragment.getResources().getString(fragment.showingLive ? R.string.no_active_events : R.string.no_completed_events));
      String detailed_message = "";
      if (!fragment.filter.hasAnyFilter() && Utils.isBlank(fragment.filter.search)) {
        detailed_message = fragment.getResources().getString(fragment.showingLive ? R.string.no_active_events_explanation : R.string.no_completed_events_explanation);
      } else {
        detailed_message = "Your search did not return any events. Please update your search and try again.";
      }
      fragment.noEventsText.setText(detailed_message);
      return;
    }
    // Clearing waits for the reply, so the old list stays visible while loading.
    if (fragment.replaceResults) {
      // Clear existing results
      fragment.eventListView.setSelection(0);
      InMemoryCache.events.clear();
      fragment.eventsAdapter.clear();
    }
    ArrayList<Event> newResults = new ArrayList<>();

    // Filter out existing items
    List<Long> existingIds = InMemoryCache.events.stream()
        .filter(event -> event != null)
        .map(Event::getId)
        .collect(Collectors.toList());
    for (Event event : response.results) {
      if (existingIds.contains(event.id)) {
        continue;
      }
      newResults.add(event);
      existingIds.add(Long.valueOf(event.id));
    }

    // The null header row is inserted once, before the first non-empty external page. If that page
    // adds nothing, later pages get no header.
    if (fragment.externalEvents && fragment.externalHeaderPending) {
      fragment.externalHeaderPending = false;
      if (!newResults.isEmpty()) {
        // Add an external header to the events
        newResults.add(0, null);
      }
    }

    // Cache and adapter get the same rows in the same order, which item clicks rely on.
    InMemoryCache.events.addAll(newResults);

    fragment.eventsAdapter.addAll(newResults);
    fragment.showList();
  }
}
