/*
 * Shows the user's notifications as a paged list backed by InMemoryCache, so a recreated fragment
 * reuses the items and scroll position already loaded. The first page is fetched when the cache is
 * empty or on pull-to-refresh, and later pages are fetched when scrolling nears the end, each
 * through loadNotifications. NotificationsPageCallback records the next-page URL and posts
 * ShowNotificationsPage to the UI thread, which appends the page to both the cache and the
 * adapter. The loading flag keeps requests from overlapping.
 */
package com.belsatro.ui.notifications;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.belsatro.activity.EventActivity;
import com.belsatro.activity.MainActivity;
import com.belsatro.adapter.NotificationsListViewAdapter;
import com.belsatro.api.Api;
import com.belsatro.api.ApiCallback;
import com.belsatro.api.responseobjects.NotificationListApiResponse;
import com.belsatro.models.Notification;
import com.belsatro.util.InMemoryCache;
import com.belsatro.util.Utils;
import com.engiollc.belsatro.R;

public class NotificationsFragment extends Fragment {

	public ListView notificationListView;
	public View loadingView;
	/**
	 * True from each loadNotifications call until the callback's onSuccess or onError clears it;
	 * the refresh and scroll handlers start no new request while it is set.
	 */
	public boolean loading;
	public NotificationsListViewAdapter adapter;
	/**
	 * Created on the first load and reused for every later page of this fragment.
	 */
	public ApiCallback<NotificationListApiResponse> notificationsCallback;
	public SwipeRefreshLayout refreshLayout;

	@Override
	public View onCreateView(
			@NonNull LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState
	) {
		Utils.logEvent("android_notificationspage");
		View root = inflater.inflate(R.layout.fragment_notifications, container, false);
		MainActivity.updateLauncherVisibility(View.GONE);

		loadingView = root.findViewById(R.id.notifications_list_loading);
		notificationListView = root.findViewById(R.id.notification_list_view);
		adapter = new NotificationsListViewAdapter(getContext());
		refreshLayout = root.findViewById(R.id.notication_refresh);

		notificationListView.setAdapter(adapter);

		// An empty cache means nothing has been loaded yet, so the first page is requested and the
		// spinner is shown; otherwise the cached items are shown at once.
		if (InMemoryCache.notifications.isEmpty()) {
			loadNotifications(null);
			loadingView.setVisibility(View.VISIBLE);
		} else {
			adapter.addAll(InMemoryCache.notifications);
			loadingView.setVisibility(View.GONE);
		}

		// Restores the position saved by the scroll listener, or 0 after a refresh.
		notificationListView.setSelection(InMemoryCache.notificationScrollPosition);

		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// A refresh during a running load only stops the spinner; the running request
				// still delivers its page.
				if (loading) {
					refreshLayout.setRefreshing(false);
				} else {
					// Cache and adapter are cleared together so list positions keep matching cache
					// indexes, which the click handler relies on.
					InMemoryCache.notificationsNextPageUrl = null;
					InMemoryCache.notificationScrollPosition = 0;
					InMemoryCache.notifications.clear();
					adapter.clear();
					loadNotifications(null);
				}
			}
		});

		notificationListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView absListView, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				InMemoryCache.notificationScrollPosition = firstVisibleItem;
				// A null notificationsNextPageUrl means no further page, as set from response.next.
				if (InMemoryCache.notificationsNextPageUrl == null || loading) {
					return;
				}

				// Prefetches when the last visible row is within the final ten cached items: with
				// 25 cached, a last visible position of 16 is above 15 and loads the next page.
				if (notificationListView.getLastVisiblePosition() > InMemoryCache.notifications.size() - 10) {
					loadNotifications(InMemoryCache.notificationsNextPageUrl);
				}
			}
		});

		notificationListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent i = new Intent(NotificationsFragment.this.getActivity(), EventActivity.class);
				// The position indexes the cache directly, which holds because the cache and
				// adapter are filled with the same items in the same order.
				Notification notification = InMemoryCache.notifications.get(position);
				i.putExtra("id", notification.eventID);
				i.putExtra("aircraftTail", notification.tailNumber);
				i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(i);
			}
		});

		return root;
	}

	public void loadNotifications(String url) {
		loading = true;

		if (notificationsCallback == null) {
			notificationsCallback = new NotificationsPageCallback(this);
		}

		if (url == null) {
			Api.instance.get("/events/notifications/", null, NotificationListApiResponse.class, notificationsCallback);
		} else {
			// Fetches the next page from the URL given by the previous response
			new Api.GetRequest<>(Api.instance, url, NotificationListApiResponse.class, notificationsCallback, false).start();
		}
	}

	public static class NotificationsPageCallback implements ApiCallback<NotificationListApiResponse> {
		public final NotificationsFragment fragment;

		public NotificationsPageCallback(NotificationsFragment fragment) {
			this.fragment = fragment;
		}

		@Override
		public void onSuccess(final NotificationListApiResponse response) {
			// The next-page URL is stored even if the fragment has detached, so a later fragment
			// pages on from where this response left off.
			this.fragment.loading = false;
			InMemoryCache.notificationsNextPageUrl = response.next;
			// As on the error path, a detached fragment has no activity and the UI is left alone.
			if (this.fragment.getActivity() == null) {
				return;
			}
			this.fragment.getActivity().runOnUiThread(new ShowNotificationsPage(this, response));
		}

		@Override
		public void onError() {
			this.fragment.loading = false;
			if (this.fragment.getActivity() == null) {
				return;
			}
			this.fragment.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					fragment.loadingView.setVisibility(View.GONE);
					fragment.refreshLayout.setRefreshing(false);
				}
			});
		}
	}

	public static class ShowNotificationsPage implements Runnable {
		public final NotificationsPageCallback callback;
		public final NotificationListApiResponse response;

		public ShowNotificationsPage(NotificationsPageCallback callback, NotificationListApiResponse response) {
			this.callback = callback;
			this.response = response;
		}

		@Override
		public void run() {
			// Appends to cache and adapter in the same order, keeping their positions aligned.
			InMemoryCache.notifications.addAll(response.results);
			this.callback.fragment.adapter.addAll(response.results);
			this.callback.fragment.loadingView.setVisibility(View.GONE);
			this.callback.fragment.refreshLayout.setRefreshing(false);
		}
	}
}
