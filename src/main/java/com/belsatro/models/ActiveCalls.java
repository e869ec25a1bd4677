package com.belsatro.models;

import com.google.gson.annotations.SerializedName;

/**
 * A null activeVideoChat means no call; Event.hasActiveVideoCall checks both levels.
 */
public class ActiveCalls {
    @SerializedName("active_video_chat")
    public VideoChat activeVideoChat;
}
