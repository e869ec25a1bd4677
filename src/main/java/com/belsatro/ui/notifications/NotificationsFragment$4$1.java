package com.belsatro.ui.notifications;

import com.belsatro.api.responseobjects.NotificationListApiResponse;
import com.belsatro.util.InMemoryCache;

public class NotificationsFragment$4$1 implements Runnable {
	public final NotificationsFragment$4 callback;
	public final NotificationListApiResponse response;

	public NotificationsFragment$4$1(NotificationsFragment$4 callback, NotificationListApiResponse response) {
		this.callback = callback;
		this.response = response;
	}

	@Override
	public void run() {
		// The cache and the adapter get the same results in the same order, which item clicks
		// depend on.
		InMemoryCache.notifications.addAll(response.results);
		this.callback.fragment.adapter.addAll(response.results);
		// 8 is View.GONE.
		this.callback.fragment.loadingView.setVisibility(8);
		this.callback.fragment.refreshLayout.setRefreshing(false);
	}
}
