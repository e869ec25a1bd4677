/*
 * Offers to move work from the event named in the reply to this one. Yes sets that other event
 * INACTIVE, then calls applyStatusChange again with the still-selected status. No, or a failed
 * switch, closes the prompt.
 */
package com.belsatro.activity;

import android.view.View;

import com.belsatro.api.ApiCallback;
import com.belsatro.api.responseobjects.EventStatusResponse;
import com.belsatro.models.Event;
import com.belsatro.util.Utils;

public class StatusConflictRunnable implements Runnable {
	private final StatusChangeCallback statusCallback;
	private final EventStatusResponse response;

	public StatusConflictRunnable(StatusChangeCallback statusCallback, EventStatusResponse response) {
		this.statusCallback = statusCallback;
		this.response = response;
	}

	@Override
	public void run() {
		statusCallback.activity.checkedInText.setText(response.status + " Would you like to stop working on that event and start working on this one?");
		// Clears a spinner left from an earlier Yes. Both button listeners are replaced each time
		// this runs.
		statusCallback.activity.checkedInYesButton.stopLoading();
		statusCallback.activity.checkedInNoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				statusCallback.activity.hidePanel(statusCallback.activity.checkedInWrapper);
			}
		});
		statusCallback.activity.checkedInYesButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				statusCallback.activity.checkedInYesButton.startLoading();

				Utils.setEventStatus(response.event.id, Event.EventStatus.INACTIVE, new ApiCallback<EventStatusResponse>() {
					@Override
					public void onSuccess(EventStatusResponse statusResponse) {
						statusCallback.activity.applyStatusChange();
					}

					@Override
					public void onError() {
						statusCallback.activity.hidePanel(statusCallback.activity.checkedInWrapper);
						statusCallback.activity.checkedInYesButton.stopLoading();
					}
				});
			}
		});

		// When the options panel is up, the prompt replaces it in place without animation and
		// panelOpen stays set. Otherwise the prompt slides in as a new panel.
		if (statusCallback.activity.statusOptionsWrapper.getVisibility() == View.VISIBLE) {
			statusCallback.activity.statusOptionsWrapper.setVisibility(View.GONE);
			statusCallback.activity.checkedInWrapper.setVisibility(View.VISIBLE);
		} else {
			statusCallback.activity.showPanel(statusCallback.activity.checkedInWrapper);
		}
	}
}
