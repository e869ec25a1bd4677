/*
 * Runs after the event reloads following a posted arrival. An event that is already ACTIVE only
 * stops the header button's spinner; any other status selects ACTIVE and applies it as a status
 * change.
 */
package com.belsatro.activity;

import com.belsatro.models.Event;

public class ArrivedEventCallback implements EventActivity.OnGetEventCallback {

	private final EventActivity activity;

	public ArrivedEventCallback(EventActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onLoaded() {

		if (activity.currentEvent.getStatus() == Event.EventStatus.ACTIVE) {
			activity.feedHeaderButton.stopLoading();
			return;
		}

		activity.selectedStatus = Event.EventStatus.ACTIVE;
		activity.applyStatusChange();
	}
}
