package com.belsatro.ui.events;

import android.view.View;

public class EventsFragment$13 implements View.OnClickListener {
  public final EventsFragment fragment;

  public EventsFragment$13(EventsFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public void onClick(View v) {
    // Does nothing if Live is already showing.
    fragment.setShowingLive(true);
  }
}
