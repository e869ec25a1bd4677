/*
 * Gson target for a single feed item under the JSON key "feed_item".
 */
package com.belsatro.api.responseobjects;

import com.belsatro.models.EventFeedItem;
import com.google.gson.annotations.SerializedName;

public class EventFeedItemResponse {
    @SerializedName("feed_item")
    public EventFeedItem feedItem;
}
