/*
 * Serializable event model that Gson fills from JSON and that implements the PostProcessable hook
 * through serializationPostProcess, which normalises startTime. Its getters turn raw ISO time
 * strings, status codes and nested objects into display text and flags. Times are parsed with Joda
 * DateTime against the current clock on every call, so results drift as time passes. Feed items,
 * tags, permissions and notification preferences are nested collections read by several helpers;
 * addCreatedFeedItem and setSilenceNotifications are the methods here that change them.
 */
package com.belsatro.models;

import com.belsatro.util.GsonPostProcessingEnabler;
import com.belsatro.util.Utils;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Minutes;
import org.joda.time.format.ISODateTimeFormat;

public class Event implements Serializable, GsonPostProcessingEnabler.PostProcessable {
    public long id;
    @SerializedName("location_id")
    public String locationID;
    public boolean scheduled;
    public String pin;
    public Aircraft aircraft;
    public String discrepancy;
    public String status;
    public String gate;
    public Organization vendor;
    @SerializedName("feed_items")
    public List<EventFeedItem> feedItems;
    public User creator;
    public Organization organization;
    public boolean readOnly = false;
    @SerializedName("unviewed_count")
    public int unviewedCount;
    public List<EventTag> tags;
    @SerializedName("phone_number")
    public String phoneNumber;
    @SerializedName("is_assigned_user")
    public boolean isAssignedUser;
    /**
     * ISO timestamp string; hasStarted treats null as already started, and
     * serializationPostProcess fills it for unscheduled events.
     */
    @SerializedName("start_time")
    public String startTime;
    @SerializedName("estimated_return_to_service_time")
    public String estimatedReturnToServiceTime;
    @SerializedName("time_created")
    public String timeCreated;
    @SerializedName("time_ended")
    public String timeEnded;
    @SerializedName("my_status")
    public String myStatus;
    @SerializedName("advise_time")
    public String adviseTime;
    @SerializedName("video_chat_in_progress")
    public boolean videoChatInProgress;
    @SerializedName("active_calls")
    public ActiveCalls activeCalls;
    @SerializedName("event_permissions")
    public List<String> eventPermissions;
    /**
     * Only the silence_notifications key is read or written here; the map stays null until the
     * server sends one or setSilenceNotifications creates it.
     */
    @SerializedName("user_event_notification_preference")
    public Map<String, Boolean> userEventNotificationPreference;
    @SerializedName("ata_chapter")
    public AtaChapter ataChapter;
    @SerializedName("billing_info")
    public BillingInfo billingInfo;

    /**
     * Client-side state derived by getStatus from myStatus, not from the status field.
     */
    public enum EventStatus {
        INACTIVE,
        ACTIVE,
        COMPLETE
    }

    public long getId() {
        return id;
    }

    /**
     * Appends a local HTML-formatted creation entry to feedItems; creator and feedItems must be
     * non-null, and vendor is optional. Creator A, vendor V and discrepancy D give "Created by
     * <b>A</b> at <b>V</b><br/><br/>D"; a null discrepancy appears as "null".
     */
    public void addCreatedFeedItem() {
        EventFeedItem feedItem = new EventFeedItem();
        feedItem.title = "Event Created";
        feedItem.timeCreated = timeCreated;
        feedItem.message = "Created by <b>" + creator.name + "</b>";
        if(vendor != null) {
            feedItem.message += " at <b>" + vendor.name + "</b>";
        }
        feedItem.message += "<br/><br/>" + discrepancy;

        feedItems.add(feedItem);
    }

    /**
     * Formats the gap from now to the estimated return-to-service time with
     * Utils.formatTimeDifference; a null time gives the fixed text instead.
     */
    public String getErtsDisplay() {
        if(this.estimatedReturnToServiceTime == null) {
            return "Not Specified";
        }
        DateTime now = new DateTime();
        DateTime dtErtsTime = new DateTime(this.estimatedReturnToServiceTime);
        return Utils.formatTimeDifference(now, dtErtsTime);
    }

    /**
     * Whole minutes from now to the estimated return time. The result turns negative once that
     * time has passed and is null when unset. minutesBetween truncates, so a time 90 seconds ahead
     * gives 1.
     */
    public Integer getErtsMinutes() {
        if(this.estimatedReturnToServiceTime == null) {
            return null;
        }

        DateTime now = new DateTime();
        DateTime dtErtsTime = new DateTime(this.estimatedReturnToServiceTime);

        return Minutes.minutesBetween(now, dtErtsTime).getMinutes();
    }

    /**
     * Same calculation as getErtsMinutes, applied to adviseTime.
     */
    public Integer getAdviseTimeMinutes() {
        if(this.adviseTime == null) {
            return null;
        }
        DateTime now = new DateTime();
        DateTime dtAdviseTime = new DateTime(this.adviseTime);

        return Minutes.minutesBetween(now, dtAdviseTime).getMinutes();
    }

    public boolean hasActiveVideoCall() {
        return activeCalls != null && activeCalls.activeVideoChat != null;
    }

    /**
     * Maps the per-user myStatus code: checkin gives ACTIVE, checkout_complete and complete give
     * COMPLETE, and blank, checkout or any other value gives INACTIVE.
     */
    public EventStatus getStatus() {
        if(Utils.isBlank(myStatus)) {
            return EventStatus.INACTIVE;
        }

        if(myStatus.equals("checkout")) {
            return EventStatus.INACTIVE;
        }
        if(myStatus.equals("checkin")) {
            return EventStatus.ACTIVE;
        }
        if(myStatus.equals("checkout_complete") || myStatus.equals("complete")) {
            return EventStatus.COMPLETE;
        }
        return EventStatus.INACTIVE;
    }

    public String getVendorNameDisplay() {
        return (this.vendor != null) ? this.vendor.name : "Vendor Not Selected Yet";
    }

    /**
     * A missing start time counts as started; otherwise epoch millis are compared, so a start
     * exactly at now also counts.
     */
    public boolean hasStarted() {
        if(this.startTime == null)
            return true;

        return new DateTime(this.startTime).getMillis() <= new DateTime().getMillis();
    }

    /**
     * Reads the server status field, unlike getStatus, which reads myStatus.
     */
    public boolean isActive() {
        return status != null && status.equals("active");
    }

    /**
     * True as soon as any feed item has the map display type; feedItems must be non-null.
     */
    public boolean hasArrived() {
        for(EventFeedItem item : feedItems) {
            if(item.isMapType()) {
                return true;
            }
        }
        return false;
    }

    /**
     * A live call outranks unread items: unviewedCount 1 gives "1 NEW ITEM", 3 gives "3 NEW
     * ITEMS", and 0 gives "UP TO DATE".
     */
    public String getUpdateAgo() {
        if(videoChatInProgress) {
            return "CALL LIVE NOW!";
        } else if(unviewedCount > 0) {
            return unviewedCount + " NEW ITEM" + (unviewedCount > 1 ? "S" : "");
        } else {
            return "UP TO DATE";
        }
    }

    /**
     * A null permission list grants nothing.
     */
    public boolean hasEventPermission(String permName) {
        if(eventPermissions == null) {
            return false;
        } else {
            return eventPermissions.contains(permName);
        }
    }

    /**
     * The map and key checks come before the Boolean is unboxed, so a missing map or key reads as
     * not silenced.
     */
    public boolean areNotificationsSilenced() {
        return userEventNotificationPreference != null
                && userEventNotificationPreference.containsKey("silence_notifications")
                && userEventNotificationPreference.get("silence_notifications");
    }

    /**
     * Creates the map on first use so the flag can be kept locally even when the server sent no
     * preferences.
     */
    public void setSilenceNotifications(boolean isSilenced) {
        if(userEventNotificationPreference == null) {
            userEventNotificationPreference = new HashMap<>();
        }
        userEventNotificationPreference.put("silence_notifications", isSilenced);
    }

    /**
     * Requires a non-null aircraft.
     */
    public String getAircraftDisplayName() {
        return aircraft.getDisplayName();
    }

    public boolean hasTags() {
        return tags != null && !tags.isEmpty();
    }

    @Override
    public void serializationPostProcess() {
        // Unscheduled events with a missing or future start time get the current UTC time in ISO
        // format, so they read as started; scheduled events keep their value.
        if(!scheduled && (startTime == null || new DateTime(startTime).getMillis() > new DateTime().getMillis())) {
            startTime = DateTime.now(DateTimeZone.UTC).toString(ISODateTimeFormat.dateTime());
        }
    }
}
