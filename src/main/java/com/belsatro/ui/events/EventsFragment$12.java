package com.belsatro.ui.events;

import android.view.animation.Animation;

public class EventsFragment$12 implements Animation.AnimationListener {
  public final EventsFragment fragment;

  public EventsFragment$12(EventsFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public void onAnimationStart(Animation animation) {
  }

  @Override
  public void onAnimationEnd(Animation animation) {
    // 8 is View.GONE. Panel and overlay hide only when the slide-down ends; the panel is then
    // marked closed.
    fragment.selectFiltersView.setVisibility(8);
    fragment.blackOverlay.setVisibility(8);
    fragment.filterPanelVisible = false;
  }

  @Override
  public void onAnimationRepeat(Animation animation) {
  }
}
