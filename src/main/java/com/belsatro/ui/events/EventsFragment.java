/*
 * Shows a paged, pull-to-refresh list of events with Live and Completed tabs. The rows, the
 * next-page URL and the scroll position are kept in InMemoryCache, so a rebuilt view can restore
 * them. Requests start in loadEvents, which either builds a first-page path and query from the tab
 * and the captured filter or follows a next-page URL. EventsPageCallback hands each reply to
 * ShowEventsPage on the UI thread, and ShowEventsPage merges unseen events into both the cache and
 * the adapter. When local results run out, the fragment turns externalEvents on and fetches
 * external events, which are marked read-only and preceded by a null header row.
 */
package com.belsatro.ui.events;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.belsatro.activity.CreateEventActivity;
import com.belsatro.activity.EventActivity;
import com.belsatro.activity.MainActivity;
import com.belsatro.adapter.AircraftAutoCompleteAdapter;
import com.belsatro.adapter.AirportAutoCompleteAdapter;
import com.belsatro.adapter.AtaChapterAutoCompleteAdapter;
import com.belsatro.adapter.EventsListViewAdapter;
import com.belsatro.api.Api;
import com.belsatro.api.ApiCallback;
import com.belsatro.api.responseobjects.EventsListApiResponse;
import com.belsatro.models.Event;
import com.belsatro.models.InAppNotification;
import com.belsatro.models.User;
import com.belsatro.pubnub.IPubnubHandler;
import com.belsatro.util.InMemoryCache;
import com.belsatro.util.Utils;
import com.belsatro.view.AxAutoCompleteTextView;
import com.belsatro.view.TopNavButtonView;
import com.engiollc.belsatro.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Registers itself in MainActivity's pubnub handler list while it exists, so notifications can
 * trigger reloads. Most state is public so that the static nested listeners and runnables can
 * reach it through their fragment reference.
 */
public class EventsFragment extends Fragment implements IPubnubHandler {

    public ListView eventListView;
    /**
     * Set true in onCreateView and onResume and false in onPause. The refresh loop stops and
     * clears refreshHandler on the first tick that finds it false.
     */
    public boolean active;

    public EventsListViewAdapter eventsAdapter;
    /**
     * True for the Live tab, which requests /events/ with no filter. False for Completed, which
     * requests /events/archived/ with the filter and an ordering parameter.
     */
    public boolean showingLive = true;
    /**
     * Once set, loadEvents sends external_events=true and EventsPageCallback marks each returned
     * event read-only. reloadEvents, onResume and notifications reset it to false.
     */
    public boolean externalEvents = false;
    /**
     * False until the first loadEvents call, so onScroll requests no page before then. Nothing
     * shown here sets it back to false.
     */
    public boolean pagingEnabled = false;
    /**
     * Asks for one null header row ahead of the first non-empty batch of external events.
     * ShowEventsPage clears it after the first external reply, whether or not that reply had rows.
     */
    public boolean externalHeaderPending = true;
    /**
     * Set when the slide-up starts and cleared when the slide-down ends. The code checks it before
     * starting a slide-down so a closed panel is not animated.
     */
    public boolean filterPanelVisible;
    /**
     * Holds the captured filter values. The search text is written into it on every edit, but
     * loadEvents sends the filter only for the Completed tab.
     */
    public GetEventsFilter filter;
    /**
     * Created lazily and then reused, so every request, first page or next page, reports back
     * through the same EventsPageCallback.
     */
    public ApiCallback<EventsListApiResponse> responseCallback;
    /**
     * True only for a first-page local request. It tells ShowEventsPage to clear the cached rows
     * before it merges the reply.
     */
    public boolean replaceResults = false;
    /**
     * Holds the pending debounced search. Each edit replaces it, and every loadEvents call cancels
     * it.
     */
    public Handler searchHandler;

    public TopNavButtonView liveNavButton;
    public TopNavButtonView completedNavButton;
    public TextView noEventsText;
    public TextView noEventHeaderText;
    public LinearLayout noActiveEventsHolder;
    public Button createNewEventButton;
    public ImageView createEventHeaderButton;

    /**
     * True from loadEvents until ShowEventsPage or onError runs. While it is true, onScroll
     * requests no pages and a pull-to-refresh is ended without reloading.
     */
    public boolean loading;

    public SwipeRefreshLayout refreshLayout;
    public Animation slideUpAnimation;
    public Animation slideDownAnimation;

    public View loadingView;
    public View blackOverlay;
    public View selectFiltersView;
    public View searchAndFilterWrapper;
    public View filterButton;
    public View applyFiltersButton;
    public View clearFiltersButton;
    public View filterAppliedIndicator;
    public EditText searchText;
    public AxAutoCompleteTextView airportCodeFilter;
    public AxAutoCompleteTextView airplaneFilter;
    public AxAutoCompleteTextView ataCodeFilter;
    /**
     * Non-null while a refresh loop is scheduled; startRefreshLoop uses it as its guard.
     */
    public Handler refreshHandler;

    public void setShowingLive(boolean showingLive) {
        // No need to update anything if nothing is changing
        if (this.showingLive == showingLive) {
            return;
        }

        this.showingLive = showingLive;

        // Besides the tab highlight, this shows the search and filter bar only on the Completed
        // tab.
        updateTabs();

        showList();
        // reloadEvents hides the loading view through showList, so the spinner is shown after it.
        reloadEvents();
        loadingView.setVisibility(View.VISIBLE);
    }

    /**
     * Starts over from page one of local events. It drops the next-page URL, the scroll position
     * and every cached row before requesting, and because loadEvents then sees a null url with
     * externalEvents false, replaceResults is true for the reply.
     */
    public void reloadEvents() {
        showList();
        // Forced back to local so the request covers local events again; the later switch to
        // external ones comes from onScroll or from an empty reply.
        externalEvents = false;
        InMemoryCache.eventsNextPageUrl = null;
        InMemoryCache.eventScrollPosition = 0;
        InMemoryCache.events.clear();
        eventsAdapter.clear();

        loadEvents(null);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view itself.
        final View root = inflater.inflate(R.layout.fragment_events, container, false);
        active = true;

        filter = new GetEventsFilter();

        // Registers only when hosted by MainActivity. onDestroy removes the handler under the same
        // check.
        if (getActivity() instanceof MainActivity) {
            ((MainActivity)getActivity()).pubnubHandlers.add(this);
        }
        MainActivity.updateLauncherVisibility(View.VISIBLE);

        // Started before eventsAdapter is assigned below. This works because postDelayed with 0
        // only queues the first tick, so it runs after this method returns.
        startRefreshLoop();

        selectFiltersView = root.findViewById(R.id.event_list_select_filters_view);
        searchText = root.findViewById(R.id.event_list_search_text);
        searchAndFilterWrapper = root.findViewById(R.id.event_list_search_and_filter_wrapper);
        loadingView = root.findViewById(R.id.event_list_loading);
        createEventHeaderButton = root.findViewById(R.id.create_event_header_btn);
        createNewEventButton = root.findViewById(R.id.create_new_event_btn);
        noActiveEventsHolder = root.findViewById(R.id.no_active_events_holder);
        noActiveEventsHolder.setVisibility(View.GONE);
        noEventsText = root.findViewById(R.id.no_events_text);
        noEventHeaderText = root.findViewById(R.id.no_event_header_text);
        eventListView = root.findViewById(R.id.event_list_view);
        eventsAdapter = new EventsListViewAdapter(getContext());
        refreshLayout = root.findViewById(R.id.event_refresh);
        eventListView.setAdapter(eventsAdapter);


        // Restore previous view if we're returning to this tab
        if (!InMemoryCache.events.isEmpty()) {
            // The cache outlives the view, so returning to this tab shows the old rows and scroll
            // position at once, before any reply arrives.
            eventsAdapter.addAll(InMemoryCache.events);
            showList();
        }

        filterButton = root.findViewById(R.id.event_list_filter_button);
        // Opens the filter panel. The fields are validated into filter first, then the overlay
        // appears, and SlideUpListener marks the panel open when the animation starts.
        filterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                captureFilters();
                blackOverlay.setVisibility(View.VISIBLE);
                selectFiltersView.startAnimation(slideUpAnimation);
                selectFiltersView.setVisibility(View.VISIBLE);
            }
        });

        applyFiltersButton = root.findViewById(R.id.event_list_apply_filters_button);
        applyFiltersButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyFilters();
            }
        });

        clearFiltersButton = root.findViewById(R.id.event_list_clear_filters_button);
        clearFiltersButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!filter.hasAnyFilter()) {
                    // Nothing to clear, just hide the filter panel
                    if (filterPanelVisible) {
                        selectFiltersView.startAnimation(slideDownAnimation);
                    }
                } else {
                    // Reset all filters and reload events
                    airportCodeFilter.clear();
                    ataCodeFilter.clear();
                    airplaneFilter.clear();
                    applyFilters();
                }
            }
        });

        // The filter listeners above reference this field; they can only run after this
        // assignment.
        blackOverlay = root.findViewById(R.id.event_list_black_overlay);
        blackOverlay.setVisibility(View.GONE);
        blackOverlay.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // "Eat" the click event
                return true;
            }
        });

        // Restores the row that onScroll saved; after a reload the saved row is 0.
        eventListView.setSelection(InMemoryCache.eventScrollPosition);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (loading) {
                    // Prevent multiple concurrent API requests
                    refreshLayout.setRefreshing(false);
                    return;
                }
                reloadEvents();
            }
        });

        eventListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Saved on every scroll callback, even before paging is allowed, so a rebuilt view
                // can return to this row.
                InMemoryCache.eventScrollPosition = firstVisibleItem;

                // No paging before the first load has started
                if (!pagingEnabled) {
                    return;
                }

                if (loading) {
                    return;
                }
                // Load more data if we're scroll close to the bottom
                if (eventListView.getLastVisiblePosition() > InMemoryCache.events.size() - 10) {
                    // Null means the current source has no more pages.
                    String nextUrl = InMemoryCache.eventsNextPageUrl;
                    if (nextUrl != null) {
                        // Get the next batch
                        loadEvents(nextUrl);
                    } else if (!externalEvents) {
                        // No more local events to discover, fetch external events
                        externalHeaderPending = true;
                        externalEvents = true;
                        loadEvents(null);
                    }
                }
            }
        });

        eventListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions here match InMemoryCache.events because ShowEventsPage and
                // onCreateView give the adapter the same rows, in the same order, that the cache
                // holds.
                Event e = InMemoryCache.events.get(position);
                // Will be null when the external header is displayed
                if (e == null) {
                    return;
                }

                Intent showEvent = new Intent(getActivity(), EventActivity.class);
                // EventsPageCallback sets readOnly on each external event; this only logs that one
                // was opened.
                if (e.readOnly) {
                    Utils.logEvent("android_offsiteevents");
                }
                // EventActivity receives the id, the aircraft tail, the location and the read-only
                // flag. e.aircraft is dereferenced, so each listed event needs one.
                showEvent.putExtra("id", e.id);
                showEvent.putExtra("aircraftTail", e.aircraft.registrationNumber);
                showEvent.putExtra("location", e.locationID);
                showEvent.putExtra("readOnly", e.readOnly);
                showEvent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(showEvent);
            }
        });

        // Both create buttons open the same screen. onResume hides both of them when there is no
        // user or the user has no organization ID.
        createEventHeaderButton.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startCreateEvent(EventsFragment.this);
                }
            }
        );

        createNewEventButton.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startCreateEvent(EventsFragment.this);
                }
            }
        );

        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The text is stored at once, but it only reaches the server on the Completed tab,
                // where loadEvents sends the filter.
                filter.search = s.toString();
                // Cancelling the pending reload on each edit means only the last edit within 300
                // ms sends a request. For example, typing three letters 100 ms apart reloads once,
                // 300 ms after the third letter.
                if (searchHandler != null) {
                    searchHandler.removeCallbacksAndMessages(null);
                    searchHandler = null;
                }
                // Debounce the search before reloading
                searchHandler = new Handler();
                searchHandler.postDelayed(new SearchReload(EventsFragment.this), 300);
            }
        });

        filterAppliedIndicator = root.findViewById(R.id.event_list_filter_applied_indicator);

        // ============ BEGIN FILTER UI STUFF ===============
        airportCodeFilter = root.findViewById(R.id.event_list_airport_code_filter);
        // AllCaps upper-cases what is typed; the airport, aircraft and ATA fields all get the same
        // filter.
        airportCodeFilter.setFilters(new InputFilter[] { new InputFilter.AllCaps() });
        AirportAutoCompleteAdapter.attach(getActivity(), airportCodeFilter);

        airplaneFilter = root.findViewById(R.id.event_list_airplane_filter);
        airplaneFilter.setFilters(new InputFilter[] { new InputFilter.AllCaps() });
        AircraftAutoCompleteAdapter.attach(getActivity(), airplaneFilter);

        ataCodeFilter = root.findViewById(R.id.event_list_ata_code_filter);
        ataCodeFilter.setFilters(new InputFilter[] { new InputFilter.AllCaps() });
        AtaChapterAutoCompleteAdapter.attach(getActivity(), ataCodeFilter);

        liveNavButton = root.findViewById(R.id.event_list_top_nav_live);
        completedNavButton = root.findViewById(R.id.event_list_top_nav_completed);

        liveNavButton.setText("Live");
        completedNavButton.setText("Completed");

        // Tab click listeners
        liveNavButton.setOnClickListener(new LiveTabClickListener(this));

        completedNavButton.setOnClickListener(new CompletedTabClickListener(this));

        // Syncs the tab highlight and the search bar with showingLive, which keeps its value for
        // as long as this fragment instance lives.
        updateTabs();

        // Slide up the list filter
        slideUpAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_from_bottom);
        slideUpAnimation.setAnimationListener(new SlideUpListener(this));

        // Slide down the list filter
        slideDownAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_down_to_bottom);
        slideDownAnimation.setAnimationListener(new SlideDownListener(this));

        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (getActivity() instanceof MainActivity) {
            ((MainActivity)getActivity()).pubnubHandlers.remove(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The refresh loop sees this on its next tick and stops.
        active = false;
    }

    @Override
    public void onResume() {
        super.onResume();

        MainActivity.updateLauncherVisibility(View.VISIBLE);

        // Kickoff the event refresh handler
        startRefreshLoop();


        // Forcing local mode makes replaceResults true, so when the reply arrives it replaces the
        // cached rows rather than adding to them.
        externalEvents = false;
        loadEvents(null);
        active = true;
        User user = InMemoryCache.currentUser;

        int createEventVisibility;
        if (user != null && user.getOrganizationID() != null) {
            createEventVisibility = View.VISIBLE;
        } else {
            createEventVisibility = View.GONE;
        }

        createEventHeaderButton.setVisibility(createEventVisibility);
        createNewEventButton.setVisibility(createEventVisibility);
    }

    /**
     * Opens CreateEventActivity without a transition animation for the given fragment.
     */
    public static void startCreateEvent(EventsFragment fragment) {
        Intent createEvent = new Intent(fragment.getActivity(), CreateEventActivity.class);
        createEvent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        fragment.startActivity(createEvent);
    }

    /**
     * Keeps one loop per fragment. refreshHandler stays set while the loop runs and is cleared
     * only by a tick that sees active false. For example, if onPause and then onResume happen
     * within one second, this call returns early and the old loop keeps running, because active is
     * true again by its next tick.
     */
    public void startRefreshLoop() {
        // Guard against multiple refresh loops
        if (refreshHandler != null) {
            return;
        }

        refreshHandler = new Handler();
        // Our global event refresh loop, runs once a second while active
        refreshHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!active) {
                    refreshHandler = null;
                    return;
                }
                if (!InMemoryCache.events.isEmpty()) {
                    // Redraws the rows each second without refetching; while the cache is empty
                    // nothing is redrawn.
                    eventsAdapter.notifyDataSetChanged();
                }
                refreshHandler.postDelayed(this, 1000);
            }
        }, 0);
    }

    /**
     * A null url builds a first-page request for the current tab and mode. A non-null url is the
     * next-page link from the previous reply and is fetched as given, with no parameters added.
     */
    public void loadEvents(String url) {
        // If there is a searchHandler scheduled, cancel it
        if (searchHandler != null) {
            searchHandler.removeCallbacksAndMessages(null);
            searchHandler = null;
        }

        // Scroll paging may start once a first load has been requested.
        pagingEnabled = true;
        // Cleared by ShowEventsPage or by onError.
        loading = true;

        if (responseCallback == null) {
            responseCallback = new EventsPageCallback(this);
        }

        // If this is a new search query, clear results before reloading
        replaceResults = url == null && !externalEvents;

        if (url == null) {
            // On the Live tab the filter is ignored entirely, so the applied indicator stays
            // hidden there.
            GetEventsFilter f = showingLive ? null : filter;

            // Indicator of whether a filter has been applied
            filterAppliedIndicator.setVisibility(
                f == null ||
                !f.hasAnyFilter() ?
                    View.GONE : View.VISIBLE
            );

            String path = showingLive ? "/events/" : "/events/archived/";
            HashMap<String, Object> params = new HashMap<>();
            if (!showingLive) {
                // Only Completed requests send an ordering.
                params.put("ordering", "-start_time");
            }
            if (f != null) {
                // Blank values are left out, so an empty search or airport field sends no
                // parameter.
                if (!Utils.isBlank(f.search)) {
                    params.put("search", f.search);
                }
                if (!Utils.isBlank(f.locationId)) {
                    params.put("location_id", f.locationId);
                }
                if (f.ataChapterId != null) {
                    Log.v("ax", "ataCodeId - " + f.ataChapterId);
                    params.put("ata_chapter", f.ataChapterId);
                }
                Long aircraftId = f.aircraftId;
                if (aircraftId != null) {
                    params.put("aircraft__id", aircraftId);
                }
            }
            // Sent as a boolean on every first-page request, whether it is true or false.
            params.put("external_events", externalEvents);
            Api.instance.get(path, params, EventsListApiResponse.class, responseCallback);
        } else {
            // Next pages use the URL from the previous reply, unchanged.
            new Api.GetRequest<>(Api.instance, url, EventsListApiResponse.class, responseCallback, false).start();
        }
    }

    /**
     * Hides the empty-state panel and the spinner, shows the list and redraws it.
     */
    public void showList() {
        noActiveEventsHolder.setVisibility(View.GONE);
        refreshLayout.setVisibility(View.VISIBLE);
        loadingView.setVisibility(View.GONE);
        eventsAdapter.notifyDataSetChanged();
    }

    public void updateTabs() {
        liveNavButton.setHighlighted(showingLive);
        completedNavButton.setHighlighted(!showingLive);
        searchAndFilterWrapper.setVisibility(showingLive ? View.GONE : View.VISIBLE);
    }

    /**
     * Each field is validated before its value is read. The airport filter keeps the typed code as
     * text, while the aircraft and ATA filters keep their selected ids, which may be null.
     */
    public void captureFilters() {
        airportCodeFilter.validateSelection();
        ataCodeFilter.validateSelection();
        airplaneFilter.validateSelection();
        filter.locationId = airportCodeFilter.getText().toString();
        filter.aircraftId = airplaneFilter.getSelectedId();
        filter.ataChapterId = ataCodeFilter.getSelectedId();
    }

    @Override
    public void handleNotification(InAppNotification notification) {
        // Any notification reloads page one of local events, whatever it carries.
        externalEvents = false;
        loadEvents(null);
    }

    /**
     * Hides the keyboard, captures the fields, starts hiding the panel if it is open, and reloads
     * page one. The reload does not wait for the animation to finish.
     */
    public void applyFilters() {
        Utils.hideKeyboard(getActivity());
        captureFilters();
        if (filterPanelVisible) {
            selectFiltersView.startAnimation(slideDownAnimation);
        }

        reloadEvents();
    }

    /**
     * search is not part of hasAnyFilter, and a blank airport code counts as no filter.
     * ShowEventsPage checks search separately when it picks the empty-state message.
     */
    public class GetEventsFilter {
        public String locationId;
        public Long ataChapterId;
        public Long aircraftId;
        public String search;

        public boolean hasAnyFilter() {
            return !Utils.isBlank(locationId) ||
                   ataChapterId != null ||
                   aircraftId != null;
        }
    }

    public static class SlideUpListener implements Animation.AnimationListener {
        public final EventsFragment fragment;

        public SlideUpListener(EventsFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onAnimationStart(Animation animation) {
            // The overlay shows and the panel counts as open as soon as the slide-up
            // starts.
            fragment.blackOverlay.setVisibility(View.VISIBLE);
            fragment.filterPanelVisible = true;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }

    public static class SlideDownListener implements Animation.AnimationListener {
        public final EventsFragment fragment;

        public SlideDownListener(EventsFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // Panel and overlay hide only when the slide-down ends; the panel is then
            // marked closed.
            fragment.selectFiltersView.setVisibility(View.GONE);
            fragment.blackOverlay.setVisibility(View.GONE);
            fragment.filterPanelVisible = false;
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }

    /**
     * Goes through setShowingLive, which does nothing when Live is already shown.
     */
    public static class LiveTabClickListener implements View.OnClickListener {
        public final EventsFragment fragment;

        public LiveTabClickListener(EventsFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onClick(View v) {
            fragment.setShowingLive(true);
        }
    }

    /**
     * Logs the analytics event on every click, even when Completed is already shown.
     */
    public static class CompletedTabClickListener implements View.OnClickListener {
        public final EventsFragment fragment;

        public CompletedTabClickListener(EventsFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onClick(View v) {
            fragment.setShowingLive(false);
            Utils.logEvent("android_completedeventstab");
        }
    }

    /**
     * Stores the next-page URL and the read-only flags as soon as a reply arrives, then hands the
     * reply to ShowEventsPage through runOnUiThread. The list and the views are only touched
     * inside that runnable.
     */
    public static class EventsPageCallback implements ApiCallback<EventsListApiResponse> {
        public final EventsFragment fragment;

        public EventsPageCallback(EventsFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onSuccess(EventsListApiResponse response) {
            // A null next makes onScroll switch to external events once the local rows near their
            // end.
            InMemoryCache.eventsNextPageUrl = response.next;

            // externalEvents is read when the reply arrives, not when the request was sent.
            if (fragment.externalEvents && response.results != null) {
                for (Event e : response.results) {
                    e.readOnly = true;
                }
            }

            // A detached fragment drops the reply.
            if (fragment.getActivity() == null) return;

            // Now we're back on the UI thread so we can load what we got.
            fragment.getActivity().runOnUiThread(new ShowEventsPage(this, response));
        }

        @Override
        public void onError() {
            // Only hides the spinner and the refresh indicator. The cached rows and the next-page
            // URL are left as they were, so a later scroll asks for the same page again.
            if (fragment.getActivity() == null) return;
            fragment.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    fragment.loadingView.setVisibility(View.GONE);
                    fragment.refreshLayout.setRefreshing(false);
                }
            });
            fragment.loading = false;
        }
    }

    /**
     * Merges one reply into the shared event list; it always runs on the UI thread.
     */
    public static class ShowEventsPage implements Runnable {
        public final EventsPageCallback callback;
        public final EventsListApiResponse response;

        public ShowEventsPage(EventsPageCallback callback, EventsListApiResponse response) {
            this.callback = callback;
            this.response = response;
        }

        @Override
        public void run() {
            EventsFragment fragment = callback.fragment;
            fragment.loading = false;
            fragment.refreshLayout.setRefreshing(false);
            List<Event> events = InMemoryCache.events;
            // This branch is taken only when the cache and the reply are both empty, or when
            // either is null. An empty reply while rows are cached skips it and adds nothing.
            if (events == null || response.results == null || (events.size() == 0 && response.results.size() == 0)) {
                // Local events exhausted, continue with external events
                if (!fragment.externalEvents) {
                    fragment.externalHeaderPending = true;
                    fragment.externalEvents = true;
                    fragment.loadEvents(null);
                    return;
                }
                // External events are empty as well, so the list is swapped for the empty-state
                // panel with tab-specific text.
                fragment.loadingView.setVisibility(View.GONE);
                fragment.noActiveEventsHolder.setVisibility(View.VISIBLE);
                fragment.refreshLayout.setVisibility(View.GONE);
                fragment.noEventHeaderText.setText(fragment.getResources().getString(fragment.showingLive ? R.string.no_active_events : R.string.no_completed_events));
                String detailedMessage;
                // The message depends on the filter and the search text. For example, a non-blank
                // search with no other filter still gives the search-failed text.
                if (!fragment.filter.hasAnyFilter() && Utils.isBlank(fragment.filter.search)) {
                    detailedMessage = fragment.getResources().getString(fragment.showingLive ? R.string.no_active_events_explanation : R.string.no_completed_events_explanation);
                } else {
                    detailedMessage = "Your search did not return any events. Please update your search and try again.";
                }
                fragment.noEventsText.setText(detailedMessage);
                return;
            }
            // Loads from onResume and notifications do not clear the cache first, so their old
            // rows stay on screen until this point.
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
                existingIds.add(event.id);
            }

            // The header goes in only with the first external batch, and only if that batch has
            // rows. Because the flag is cleared either way, an empty first external batch means no
            // header appears later.
            if (fragment.externalEvents && fragment.externalHeaderPending) {
                fragment.externalHeaderPending = false;
                if (!newResults.isEmpty()) {
                    // Add an external header to the events
                    newResults.add(0, null);
                }
            }

            // The same rows go to the cache and the adapter in the same order, which keeps click
            // positions aligned with InMemoryCache.events.
            InMemoryCache.events.addAll(newResults);

            fragment.eventsAdapter.addAll(newResults);
            fragment.showList();
        }
    }

    /**
     * Runs 300 ms after the last edit. The spinner is set after reloadEvents for the same reason
     * as in setShowingLive.
     */
    public static class SearchReload implements Runnable {
        public final EventsFragment fragment;

        public SearchReload(EventsFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void run() {
            fragment.reloadEvents();
            fragment.loadingView.setVisibility(View.VISIBLE);
        }
    }
}
