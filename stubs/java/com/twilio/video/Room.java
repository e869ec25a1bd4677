// Stand-in for the Twilio Video SDK's room. No media server is reachable, so rooms are joined within this
// process: the access token names its room before its first ".". One who connects sees those already in
// that room as remote participants, and each of them hears of the newcomer; a disconnect tells the others.
// Every change and every callback runs on the main looper.
package com.twilio.video;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Room {
    /**
     * In this stub only onConnected, onConnectFailure, onDisconnected and the participant
     * callbacks are ever called. The reconnect and recording callbacks never fire.
     */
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

    /** This process's connected rooms, by the room name their tokens give. */
    private static final Map<String, List<Room>> CONNECTED = new HashMap<>();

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
        mainHandler.post(() -> {
            List<Room> present = CONNECTED.computeIfAbsent(name(), k -> new ArrayList<>());
            for (Room other : present) {
                remoteParticipants.add(new RemoteParticipant(other));
                RemoteParticipant newcomer = new RemoteParticipant(this);
                other.remoteParticipants.add(newcomer);
                other.listener.onParticipantConnected(other, newcomer);
            }
            present.add(this);
            listener.onConnected(this);
        });
    }

    private String name() {
        // The roomName option is ignored here. The SDK joins the room named by that option.
        return options.accessToken.split("\\.", 2)[0];
    }

    public List<RemoteParticipant> getRemoteParticipants() {
        return remoteParticipants;
    }

    public void disconnect() {
        if (!connected) {
            return;
        }
        connected = false;
        mainHandler.post(() -> {
            List<Room> present = CONNECTED.get(name());
            present.remove(this);
            for (Room other : present) {
                for (RemoteParticipant participant : new ArrayList<>(other.remoteParticipants)) {
                    if (participant.room == this) {
                        other.remoteParticipants.remove(participant);
                        other.listener.onParticipantDisconnected(other, participant);
                    }
                }
            }
            remoteParticipants.clear();
            listener.onDisconnected(this, null);
        });
    }
}
