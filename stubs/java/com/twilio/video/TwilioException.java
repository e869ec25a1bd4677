// Stand-in for the Twilio Video SDK's error.
package com.twilio.video;

public class TwilioException extends Exception {
    public TwilioException(String message) {
        super(message);
    }
}
