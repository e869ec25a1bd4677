/*
 * Gson target pairing an event with a status string from the response.
 */
package com.belsatro.api.responseobjects;

import com.belsatro.models.Event;

public class EventStatusResponse {

    public Event event;

    public String status;

}
