package com.belsatro.ui.events;

import android.view.View;

import coil.EventListener;

public class EventsFragment$14 implements View.OnClickListener {
  public final EventsFragment fragment;

  public EventsFragment$14(EventsFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public void onClick(View v) {
    // Reloads with the captured filters and search, since the Completed tab applies them.
    fragment.setShowingLive(false);
    EventListener.DefaultImpls.i("android_completedeventstab");
  }
}
