package com.belsatro.ui.notifications;

import com.belsatro.api.ApiCallback;
import com.belsatro.api.responseobjects.NotificationListApiResponse;
import com.belsatro.util.InMemoryCache;

public class NotificationsFragment$4 implements ApiCallback<NotificationListApiResponse> {
	public final NotificationsFragment fragment;

	public NotificationsFragment$4(NotificationsFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onSuccess(final NotificationListApiResponse response) {
		// The loading flag is cleared first so paging and refresh can run again after this
		// response.
		this.fragment.loading = false;
		// next becomes the cursor for the following page; null stops onScroll from paging further.
		InMemoryCache.nextPageUrl = response.next;
		// As on the error path, a detached fragment has no activity and the UI is left alone.
		if (this.fragment.getActivity() == null) {
			return;
		}
		// List and adapter changes are posted to the UI thread because views may only be touched
		// there.
		this.fragment.getActivity().runOnUiThread(new NotificationsFragment$4$1(this, response));
	}

	@Override
	public void onError() {
		this.fragment.loading = false;
		// The fragment may be detached by the time a failure arrives; with no activity, the UI is
		// left alone.
		if (this.fragment.getActivity() == null) {
			return;
		}
		this.fragment.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				NotificationsFragment$4.this.fragment.loadingView.setVisibility(8);
				NotificationsFragment$4.this.fragment.refreshLayout.setRefreshing(false);
			}
		});
	}
}
