package com.belsatro.ui.events;

import com.belsatro.api.ApiCallback;
import com.belsatro.api.responseobjects.EventsListApiResponse;
import com.belsatro.models.Event;
import com.belsatro.util.InMemoryCache;

public class EventsFragment$16 implements ApiCallback<EventsListApiResponse> {
  public final EventsFragment fragment;

  public EventsFragment$16(EventsFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public void onSuccess(EventsListApiResponse response) {
    // Null means the source is exhausted; onScroll then switches to external events.
    InMemoryCache.lastQuery = response.next;

    if (fragment.externalEvents && response.results != null) {
      // Marks every external event read-only; item clicks pass this to EventActivity.
      for (Event e : response.results) {
        e.readOnly = true;
      }
    }

    // A detached fragment drops the reply.
    if (fragment.getActivity() == null) return;

    // Now we're back on the UI thread so we can load what we got.
    fragment.getActivity().runOnUiThread(new EventsFragment$16$1(this, response));
  }

  @Override
  public void onError() {
    // No retry; loading is cleared so scroll or pull-to-refresh can try again.
    if (fragment.getActivity() == null) return;
    fragment.getActivity().runOnUiThread(new Runnable() {
      @Override
      public void run() {
        fragment.loadingView.setVisibility(8);
        fragment.refreshLayout.setRefreshing(false);
      }
    });
    fragment.loading = false;
  }
}
