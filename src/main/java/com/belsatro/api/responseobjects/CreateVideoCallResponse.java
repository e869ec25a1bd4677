package com.belsatro.api.responseobjects;

import com.belsatro.models.EventFeedItem;
import com.google.gson.annotations.SerializedName;

public class CreateVideoCallResponse {

    public String token;

    /**
     * Filled from the JSON key feed_item; null when it is absent.
     */
    @SerializedName("feed_item")
    public EventFeedItem feedItem;
}
