/*
 * Runs on the UI thread to add one new feed item to the open event. With atTop, the list jumps to
 * the new item at the top.
 */
package com.belsatro.activity;

import android.view.View;

import com.belsatro.models.EventFeedItem;

/**
 * Inserts at index 0 in both currentEvent.feedItems and the adapter, so the adapter's items keep
 * matching feedItems.
 */
public class InsertFeedItemRunnable implements Runnable {

	private final EventActivity activity;
	private final EventFeedItem feedItem;
	private final boolean atTop;

	public InsertFeedItemRunnable(EventActivity activity, EventFeedItem feedItem, boolean atTop) {
		this.activity = activity;
		this.feedItem = feedItem;
		this.atTop = atTop;
	}

	@Override
	public void run() {
		activity.currentEvent.feedItems.add(0, feedItem);

		if (atTop) {
			activity.feedAdapter.insert(feedItem, 0);
			activity.feedList.setSelection(0);
		} else {
			// Otherwise the first visible row and its pixel offset are captured before inserting
			// and restored one row lower, so the view doesn't move. For example, row 4 at -12 px
			// becomes row 5 at -12 px.
			int index = activity.feedList.getFirstVisiblePosition() + 1;

			View view = activity.feedList.getChildAt(activity.feedList.getHeaderViewsCount());
			int top = (view == null ? 0 : view.getTop());

			activity.feedAdapter.insert(feedItem, 0);
			activity.feedList.setSelectionFromTop(index, top);
		}

		activity.feedAdapter.notifyDataSetChanged();
	}
}
