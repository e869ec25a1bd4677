/*
 * Static state shared between screens: the loaded notification and event pages with their
 * next-page URLs and scroll positions, the last location and the current user. It outlives any one
 * fragment or activity instance.
 */
package com.belsatro.util;

import android.location.Location;

import com.belsatro.models.Event;
import com.belsatro.models.Notification;
import com.belsatro.models.User;

import java.util.ArrayList;
import java.util.List;

public class InMemoryCache {

  public static List<Notification> notifications = new ArrayList<>();
  public static String notificationsNextPageUrl;
  public static int notificationScrollPosition = 0;

  public static List<Event> events = new ArrayList<>();
  public static int eventScrollPosition = 0;
  public static String eventsNextPageUrl;
  public static Location lastLocation;

  public static User currentUser = null;
}
