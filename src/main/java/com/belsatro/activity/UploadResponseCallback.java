/*
 * Receives the event returned after posting uploaded media and inserts its feed items at the top.
 * It walks from last to first, so the first item ends up on top.
 */
package com.belsatro.activity;

import com.belsatro.api.ApiCallback;
import com.belsatro.models.Event;

public class UploadResponseCallback implements ApiCallback<Event> {

	private final EventActivity activity;

	public UploadResponseCallback(EventActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onSuccess(Event event) {

		activity.addMessageButton.stopLoading();

		if (event.feedItems != null) {
			for (int i = event.feedItems.size() - 1; i >= 0; i--) {
				activity.runOnUiThread(new InsertFeedItemRunnable(activity, event.feedItems.get(i), true));
			}
		}
	}

	@Override
	public void onError() {
		activity.addMessageButton.stopLoading();
	}
}
