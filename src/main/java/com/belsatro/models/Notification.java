/*
 * Gson model of a notification list entry. It formats its creation time for display and maps its
 * type to a string resource id for an icon.
 */
package com.belsatro.models;

import com.engiollc.belsatro.R;
import com.google.gson.annotations.SerializedName;

import org.joda.time.DateTime;

public class Notification {
    public long id;
    public String type;

    @SerializedName("notification_markup")
    public String notificationMarkup;

    @SerializedName("event_id")
    public long eventID;

    @SerializedName("tail_number")
    public String tailNumber;

    public boolean read;

    @SerializedName("time_created")
    public String timeCreated;

    /**
     * Empty string for a missing time; otherwise the device-zone time is shown as the abbreviated
     * month, day and 12-hour time with AM/PM.
     */
    public String getLocalTimeCreated() {
        if(this.timeCreated == null) {
            return "";
        }

        DateTime dt = new DateTime(this.timeCreated);
        return dt.toString("MMM d, h:mma");
    }

    /**
     * Null or unknown types get the same default resource as the final return; video and
     * video_call share one resource.
     */
    public static int getNotificationImage(String notificationType) {
        if(notificationType == null)
            return R.string.fa_retweet_solid;

        if(notificationType.equals("photo"))
            return R.string.fa_image;

        if(notificationType.equals("document"))
            return R.string.fa_file_alt;

        if(notificationType.equals("audio"))
            return R.string.fa_volume_up_solid;

        if(notificationType.equals("video"))
            return R.string.fa_video_solid;

        if(notificationType.equals("event_created"))
            return R.string.fa_star;

        if(notificationType.equals("arrived_at_location"))
            return R.string.fa_street_view_solid;

        if(notificationType.equals("video_call"))
            return R.string.fa_video_solid;

        if(notificationType.equals("audio_call"))
            return R.string.fa_phone_solid;

        if(notificationType.equals("message"))
            return R.string.fa_comments;

        return R.string.fa_retweet_solid;
    }

    /**
     * Applies the static mapping to this entry's own type.
     */
    public int getNotificationImage() {
        return Notification.getNotificationImage(this.type);
    }


}
