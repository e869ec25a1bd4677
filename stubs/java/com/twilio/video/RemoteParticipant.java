// Stand-in for the Twilio Video SDK's remote participant (the stand-in's rooms never have one).
package com.twilio.video;

public class RemoteParticipant {
}
