// Stand-in for the Twilio Video SDK's local audio track.
package com.twilio.video;

import android.content.Context;

public class LocalAudioTrack {
    boolean enabled;
    boolean released;

    LocalAudioTrack(boolean enabled) {
        this.enabled = enabled;
    }

    public static LocalAudioTrack create(Context context, boolean enabled) {
        return new LocalAudioTrack(enabled);
    }

    public void release() {
        released = true;
        enabled = false;
    }
}
