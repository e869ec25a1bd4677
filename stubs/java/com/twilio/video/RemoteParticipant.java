// Stand-in for the Twilio Video SDK's remote participant: another connection to the same room in this process.
package com.twilio.video;

public class RemoteParticipant {
    final Room room;

    RemoteParticipant(Room room) {
        this.room = room;
    }
}
