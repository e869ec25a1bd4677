// Stand-in for the Twilio Video SDK's local video track: a capturer, the views it shows in, and
// whether it is enabled.
package com.twilio.video;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class LocalVideoTrack {
    final String name;
    final VideoCapturer capturer;
    final List<VideoView> sinks = new ArrayList<>();
    boolean enabled;
    boolean released;

    LocalVideoTrack(boolean enabled, VideoCapturer capturer, String name) {
        this.enabled = enabled;
        this.capturer = capturer;
        this.name = name;
    }

    public static LocalVideoTrack create(Context context, boolean enabled, VideoCapturer capturer, String name) {
        return new LocalVideoTrack(enabled, capturer, name);
    }

    /**
     * The view is only recorded. The capturer is never started and no frames reach the view, so it
     * stays blank, whereas the SDK renders the captured video into each sink.
     */
    public void addSink(VideoView sink) {
        sinks.add(sink);
    }

    public void enable(boolean enabled) {
        this.enabled = enabled;
    }

    public void release() {
        released = true;
        enabled = false;
        sinks.clear();
    }
}
