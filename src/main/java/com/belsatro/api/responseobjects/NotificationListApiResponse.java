/*
 * One page of notifications, with a total count and next and previous page references.
 */
package com.belsatro.api.responseobjects;

import com.belsatro.models.Notification;

import java.util.List;

public class NotificationListApiResponse {

    public List<Notification> results;
    public int count;
    public String next;
    public String previous;

}
