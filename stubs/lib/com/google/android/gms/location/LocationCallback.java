package com.google.android.gms.location;

/**
 * Stand-in for the fused location service of Google Play services, which runs in a host program
 * that isn't here: the callback that receives locations.
 */
public abstract class LocationCallback {

    /** Called with each new location. */
    public void onLocationResult(LocationResult result) {
    }
}
