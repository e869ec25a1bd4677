/*
 * Receiver that PubnubHelper calls with each parsed in-app notification.
 */
package com.belsatro.pubnub;

import com.belsatro.models.InAppNotification;

public interface IPubnubHandler {
  void handleNotification(InAppNotification notification);
}
