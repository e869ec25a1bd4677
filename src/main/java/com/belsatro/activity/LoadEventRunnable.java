/*
 * Finishes a successful event load on the UI thread: the caller's callback runs first, then the
 * screen is redrawn.
 */
package com.belsatro.activity;

public class LoadEventRunnable implements Runnable {

	private final EventActivity.LoadEventCallback owner;

	public LoadEventRunnable(EventActivity.LoadEventCallback owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		if (owner.callback != null) {
			owner.callback.onLoaded();
		}

		owner.activity.refreshViews();

	}
}
