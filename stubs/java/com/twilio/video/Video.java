// Stand-in for the Twilio Video SDK's entry point: joining a room. No media server is reachable, so the
// room is shared only with other connections in this process (see Room); the listener hears the outcome
// on the main looper.
package com.twilio.video;

import android.content.Context;

public class Video {
    public static Room connect(Context context, ConnectOptions options, Room.Listener listener) {
        Room room = new Room(options, listener);
        room.connect();
        return room;
    }
}
