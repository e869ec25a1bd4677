/*
 * Gson-mapped wrapper whose activeVideoChat field, when non-null, marks an ongoing video call.
 */
package com.belsatro.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ActiveCalls implements Serializable {
    @SerializedName("active_video_chat")
    public VideoChat activeVideoChat;
}
