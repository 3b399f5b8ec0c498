package com.google.android.gms.location;

/**
 * Stand-in for the fused location service of Google Play services, which runs in a host program
 * that isn't here: how often and how precisely locations are wanted.
 */
public class LocationRequest {
    /** Priority asking for the most precise location (GPS as well as network). */
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    /**
     * Defaults here are one minute and ten seconds; the library's are one hour and ten minutes.
     */
    long interval = 60000L;
    long fastestInterval = 10000L;
    int priority = 102;

    public LocationRequest() {
    }

    /** Sets the wanted interval between updates, in milliseconds. */
    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    /** Sets the shortest interval between updates the caller can take, in milliseconds. */
    public LocationRequest setFastestInterval(long millis) {
        fastestInterval = millis;
        return this;
    }

    /** Sets the priority, e.g. 100 for high accuracy. */
    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }
}
