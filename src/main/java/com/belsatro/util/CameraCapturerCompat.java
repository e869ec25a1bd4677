/*
 * Stores the context and the camera side chosen for a call's video source; the constructor sets
 * both once and nothing changes them.
 */
package com.belsatro.util;

import android.content.Context;

import com.twilio.video.VideoCapturer;

/**
 * The video source for a call: the device camera on the chosen side.
 */
public class CameraCapturerCompat implements VideoCapturer {

    public enum Source {
        FRONT_CAMERA,
        BACK_CAMERA
    }

    public final Context context;
    public final Source source;

    public CameraCapturerCompat(Context context, Source source) {
        this.context = context;
        this.source = source;
    }
}
