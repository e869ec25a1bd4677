/*
 * Serializable media attachment of a feed item, mapped by Gson, with a check for PDF links.
 */
package com.belsatro.models;

import com.belsatro.util.Utils;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class EventMediaItem implements Serializable {
    public String caption;
    public String url;

    @SerializedName("filename")
    public String fileName;

    @SerializedName("event_media_id")
    public long id;

    @SerializedName("is_live")
    public boolean isLive;

    @SerializedName("audio_only")
    public boolean audioOnly;

    @SerializedName("file_size_str")
    public String fileSize;

    @SerializedName("thumbnail_url")
    public String thumbnailUrl;

    /**
     * Drops any query string before a case-insensitive extension test, so ".../file.PDF?sig=1"
     * counts as a PDF; a blank url does not.
     */
    public boolean isPdf() {
        if(Utils.isBlank(this.url))
            return false;
        String path = this.url.split("\\?")[0];
        return (path.toLowerCase().endsWith(".pdf"));
    }
}
