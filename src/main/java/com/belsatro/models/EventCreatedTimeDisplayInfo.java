/*
 * Works out, once at construction, whether an event has begun and what text to show for it. The
 * reference time is the start time, or the creation time when no start time is set. Before that
 * time the text is a formatted date; after it, the text is the gap to the advise time, or "Not
 * Specified" when no advise time is set.
 */
package com.belsatro.models;

import com.belsatro.util.Utils;

import org.joda.time.DateTime;

public class EventCreatedTimeDisplayInfo {
    public boolean hasStarted;
    public String timeDisplay;

    public EventCreatedTimeDisplayInfo(Event event) {

        DateTime now = new DateTime();
        DateTime eventDateTime = (event.startTime == null) ? new DateTime(event.timeCreated) : new DateTime(event.startTime);

        this.hasStarted = eventDateTime.getMillis() <= now.getMillis();

        if(!this.hasStarted) {
            // Pattern M/d/y H:mm uses 24-hour time and does not zero-pad the month, day or hour.
            this.timeDisplay = eventDateTime.toString("M/d/y H:mm");
        } else {

           if(event.adviseTime == null) {
                this.timeDisplay = "Not Specified";
                return;
            }

            // Ended events measure the advise time from the end time, so the text stops changing;
            // open events measure from now.
            if(event.timeEnded != null) {
                DateTime dtEndTime = new DateTime(event.timeEnded);
                DateTime dtAdvTime = new DateTime(event.adviseTime);
                this.timeDisplay = Utils.formatTimeDifference(dtEndTime, dtAdvTime);
            } else {
                DateTime dtAdvTime = new DateTime(event.adviseTime);
                this.timeDisplay = Utils.formatTimeDifference(now, dtAdvTime);
            }
        }
    }
}
