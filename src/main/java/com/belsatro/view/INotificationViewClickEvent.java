/*
 * Callback that InAppNotificationView fires after a tapped notification has opened its event.
 */
package com.belsatro.view;

public interface INotificationViewClickEvent {
    void onNotificationClick();
}
