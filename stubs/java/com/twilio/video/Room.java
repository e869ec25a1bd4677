// Stand-in for the Twilio Video SDK's room: a room with no remote participants; connect and disconnect
// are reported to the listener on the main looper.
package com.twilio.video;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Room {
    public interface Listener {
        void onConnected(Room room);

        void onConnectFailure(Room room, TwilioException error);

        void onReconnecting(Room room, TwilioException error);

        void onReconnected(Room room);

        void onDisconnected(Room room, TwilioException error);

        void onParticipantConnected(Room room, RemoteParticipant participant);

        void onParticipantDisconnected(Room room, RemoteParticipant participant);

        void onRecordingStarted(Room room);

        void onRecordingStopped(Room room);
    }

    private final ConnectOptions options;
    private final Listener listener;
    private final List<RemoteParticipant> remoteParticipants = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean connected;

    Room(ConnectOptions options, Listener listener) {
        this.options = options;
        this.listener = listener;
    }

    void connect() {
        if (options.accessToken == null || options.accessToken.isEmpty()) {
            mainHandler.post(() -> listener.onConnectFailure(this, new TwilioException("An access token is required.")));
            return;
        }
        connected = true;
        mainHandler.post(() -> listener.onConnected(this));
    }

    public List<RemoteParticipant> getRemoteParticipants() {
        return remoteParticipants;
    }

    public void disconnect() {
        if (!connected) {
            return;
        }
        connected = false;
        mainHandler.post(() -> listener.onDisconnected(this, null));
    }
}
