/*
 * Gson model of an incoming notification, with helpers that match it against an event or event id
 * and read an optional nested sound. Boxed Long ids stay null when absent, and each id comparison
 * treats null as no match.
 */
package com.belsatro.models;

import com.belsatro.util.InMemoryCache;
import com.google.gson.annotations.SerializedName;

public class InAppNotification {
    public String type;
    public Long eventID;
    public Long userID;
    public Long organizationID;
    public String message;

    @SerializedName("user_notification_type")
    public String userNotificationType;

    @SerializedName("pn_gcm")
    public GcmNotification gcm;

    public class GcmNotification {
        public GcmNotifcationData data;
    }

    public class GcmNotifcationData {
        public String sound;
    }

    public boolean isForEvent(Event event) {
        // eventID is unboxed for the == comparison, so it is null-checked first.
        return event != null && this.eventID != null && event.id == this.eventID;
    }

    public boolean isForEventID(long eventID) {
        return this.eventID != null && eventID == this.eventID;
    }

    public String getSound() {
        return (this.gcm != null && this.gcm.data != null) ? this.gcm.data.sound : null;
    }

    public boolean createdByLoggedInUser() {
        // The cached user id is a string and is parsed to a long, so it must be numeric.
        return InMemoryCache.currentUser != null && this.userID != null
                && Long.parseLong(InMemoryCache.currentUser.id) == this.userID.longValue();
    }
}
