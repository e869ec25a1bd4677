// Stand-in for the Twilio Video SDK's video source; the app's camera capturer implements it.
package com.twilio.video;

public interface VideoCapturer {
}
