package com.google.android.gms.location;

import android.content.Context;

/**
 * Stand-in for the fused location service of Google Play services, which runs in a host program
 * that isn't here: the entry point that hands out the location client.
 */
public class LocationServices {

    /** A location client for this context. */
    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
