// Stand-in for Google Play services' location request: how often updates are wanted.
package com.google.android.gms.location;

/**
 * Only the interval is kept in this stub. Play services' request also takes a priority and a
 * fastest interval.
 */
public class LocationRequest {
    long interval;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }
}
