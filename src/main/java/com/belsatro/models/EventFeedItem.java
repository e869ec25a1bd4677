/*
 * Serializable event feed entry mapped by Gson, whose displayType string decides how it is shown.
 * Predicates test for video, audio, document, image, map or note types and require a usable first
 * media URL where media is needed. It formats its creation and strike times for display and caches
 * the filtered image list on the first request. It also takes a linked message id from the first
 * anchor in its HTML message.
 */
package com.belsatro.models;

import android.util.Log;

import com.belsatro.util.Utils;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

public class EventFeedItem implements Serializable {
    public String title;
    public String message;
    @SerializedName("raw_message")
    public String rawMessage;
    public boolean important;
    @SerializedName("time_created")
    public String timeCreated;
    @SerializedName("message_id")
    public String messageId;
    @SerializedName("display_type")
    public String displayType;
    @SerializedName("media_items")
    public List<EventMediaItem> mediaItems;
    @SerializedName("struck_date")
    public String struckDate;
    @SerializedName("struck_user")
    public User struckUser;

    public boolean displayStrickenMedia = false;

    /**
     * Cache filled by getImageMedia; null until the first call and not rebuilt if mediaItems
     * changes later.
     */
    public List<EventMediaItem> _images;

    public boolean hasMedia() {
        return mediaItems != null && mediaItems.size() > 0;
    }

    /**
     * Only the first media item's URL is checked; a blank or whitespace-only URL means no playable
     * video.
     */
    public boolean hasVideo() {
        return displayType != null && displayType.equals("video") && hasMedia()
                && mediaItems.get(0).url != null && !mediaItems.get(0).url.trim().isEmpty();
    }

    /**
     * The video_audio_only type counts as audio, not video.
     */
    public boolean hasAudio() {
        return displayType != null
                && (displayType.equals("audio") || displayType.equals("video_audio_only"))
                && hasMedia()
                && mediaItems.get(0).url != null && !mediaItems.get(0).url.trim().isEmpty();
    }

    /**
     * A strike needs both the striking user and the date.
     */
    public boolean hasBeenStricken() {
        return struckUser != null && struckDate != null;
    }

    public boolean isDocument() {
        return displayType != null && displayType.equals("document") && hasMedia()
                && mediaItems.get(0).url != null && !mediaItems.get(0).url.trim().isEmpty();
    }

    /**
     * True if any media item is live, whatever the displayType; a null list gives false.
     */
    public boolean isLiveCall() {
        if(mediaItems != null) {
            for(EventMediaItem item : mediaItems) {
                if(item.isLive) {
                    return true;
                }
            }
        }

        return false;
    }

    public boolean isImageType() {
        return displayType != null && displayType.equals("image");
    }

    public boolean isMapType() {
        return displayType != null && displayType.equals("map");
    }

    public boolean isNoteType() {
        if(displayType == null)
            return false;

        switch (this.displayType) {
            case "vendor_note":
            case "controller_note":
            case "custom_visibility_note":
                return true;
            default:
                return false;
        }
    }

    /**
     * Keeps only items with a non-blank URL; mediaItems must be non-null on the first call.
     */
    public List<EventMediaItem> getImageMedia() {
        if(this._images == null) {
            this._images = new ArrayList<>();
            for(EventMediaItem mediaItem : this.mediaItems) {
                if(mediaItem.url != null && !mediaItem.url.trim().isEmpty())
                    this._images.add(mediaItem);
            }
        }
        return this._images;
    }

    /**
     * Both the parsed time and today use the device's default zone, so labels follow local days.
     * An item from yesterday at 14:30 gives "Yesterday, 2:30PM"; older items show the abbreviated
     * month and day instead.
     */
    public String getCreatedDisplay() {

        String dateDisplay = null;

        DateTime dt = new DateTime(this.timeCreated);
        LocalDate date = dt.toLocalDate();

        LocalDate today = LocalDate.now();

        // LocalDate comparison ignores time of day, so any moment on the same calendar day
        // matches.
        if(today.compareTo(date) == 0)
            dateDisplay = "Today,";
        else if(today.minusDays(1).compareTo(date) == 0)
            dateDisplay = "Yesterday,";

        if(dateDisplay == null)
            dateDisplay = dt.toString("MMM d") + ",";

        return dateDisplay + " " + dt.toLocalTime().toString("h:mma");
    }

    /**
     * A parse or format failure is logged and yields null.
     */
    public String getStruckDateDisplay() {
        try {
            DateTime dt = new DateTime(struckDate);
            SimpleDateFormat sdf = new SimpleDateFormat("MMMM dd, yyyy HH:mm");
            return sdf.format(dt.toDate());
        } catch (Exception e) {
            Log.e("ax", "no good", e);
        }
        return null;
    }

    /**
     * Captures the double-quoted href of an anchor tag and allows one optional whitespace
     * character on each side of the equals sign.
     */
    public static Pattern hrefPattern = Pattern.compile("<a href\\s?=\\s?\"([^\"]+)\">");

    /**
     * Returns the first href with its first '#' removed, so <a href="#abc"> gives abc; the result
     * is null for a blank message or no match.
     */
    public String getLinkedMessageId() {
        if(Utils.isBlank(this.message))
            return null;

        Matcher matcher = hrefPattern.matcher(this.message);

        if(!matcher.find(0))
            return null;
        return matcher.group(1).replaceFirst("#", "");
    }
}
