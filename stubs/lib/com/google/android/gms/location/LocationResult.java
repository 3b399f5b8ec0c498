package com.google.android.gms.location;

import android.location.Location;

/**
 * Stand-in for the fused location service of Google Play services, which runs in a host program
 * that isn't here: one delivery of locations.
 */
public class LocationResult {
    private final Location location;

    public LocationResult(Location location) {
        // Holds a single location; the library's result carries a list, read through getLocations.
        this.location = location;
    }

    /** The most recent location of this delivery. */
    public Location getLastLocation() {
        return location;
    }
}
