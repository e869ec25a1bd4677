package com.belsatro.ui.events;

import android.view.animation.Animation;

public class EventsFragment$11 implements Animation.AnimationListener {
  public final EventsFragment fragment;

  public EventsFragment$11(EventsFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public void onAnimationStart(Animation animation) {
    // 0 is View.VISIBLE. The overlay shows and the panel counts as open as soon as the slide-up
    // starts.
    fragment.blackOverlay.setVisibility(0);
    fragment.filterPanelVisible = true;
  }

  @Override
  public void onAnimationEnd(Animation animation) {
  }

  @Override
  public void onAnimationRepeat(Animation animation) {
  }
}
