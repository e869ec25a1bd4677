/*
 * One page of events, with a total count and next and previous page references.
 */
package com.belsatro.api.responseobjects;

import com.belsatro.models.Event;

import java.util.List;

public class EventsListApiResponse {

    public List<Event> results;
    public int count;
    public String next;
    public String previous;

}
