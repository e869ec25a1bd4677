package com.belsatro.ui.events;

public class EventsFragment$17 implements Runnable {
  public final EventsFragment fragment;

  public EventsFragment$17(EventsFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public void run() {
    // reloadEvents hides the spinner through showList, so it is shown after.
    fragment.reloadEvents();
    fragment.loadingView.setVisibility(0);
  }
}
