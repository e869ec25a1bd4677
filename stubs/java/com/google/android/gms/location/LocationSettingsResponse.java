// Stand-in for Google Play services' location settings answer (the settings allow the request).
package com.google.android.gms.location;

/**
 * This class is empty in this stub. Play services' response also reports the location settings
 * states.
 */
public class LocationSettingsResponse {
}
