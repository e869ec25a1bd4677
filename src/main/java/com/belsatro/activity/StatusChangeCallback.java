/*
 * Handles the server's reply to a status change sent by applyStatusChange.
 */
package com.belsatro.activity;

import android.view.View;

import com.belsatro.api.ApiCallback;
import com.belsatro.api.responseobjects.EventStatusResponse;

public class StatusChangeCallback implements ApiCallback<EventStatusResponse> {

	final EventActivity activity;

	public StatusChangeCallback(EventActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onSuccess(EventStatusResponse response) {

		activity.applyStatusButton.stopLoading();

		// A Complete failed reply shows an error and leaves the panel open.
		if (response.status != null && response.status.contains("Complete failed")) {
			activity.statusMessageView.showError("Failed to complete. No previous check-in was found.");
			return;
		}

		// A reply containing "already" that names another event opens the conflict prompt on the
		// UI thread instead of closing the panel.
		if (response.status != null && response.event != null && response.status.contains("already")) {
			activity.runOnUiThread(new StatusConflictRunnable(this, response));
			return;
		}

		// On success the event reloads and whichever status panel is showing closes. The conflict
		// panel is checked first, because it replaces the options panel.
		activity.loadEvent(null);

		activity.applyStatusButton.stopLoading();
		if (activity.checkedInWrapper.getVisibility() == View.VISIBLE) {
			activity.hidePanel(activity.checkedInWrapper);
		} else if (activity.statusOptionsWrapper.getVisibility() == View.VISIBLE) {
			activity.hidePanel(activity.statusOptionsWrapper);
		}
	}

	@Override
	public void onError() {
		// On error the spinner stops and the showing status panel closes, without a reload.
		activity.applyStatusButton.stopLoading();

		activity.applyStatusButton.stopLoading();
		if (activity.checkedInWrapper.getVisibility() == View.VISIBLE) {
			activity.hidePanel(activity.checkedInWrapper);
		} else if (activity.statusOptionsWrapper.getVisibility() == View.VISIBLE) {
			activity.hidePanel(activity.statusOptionsWrapper);
		}
	}

}
