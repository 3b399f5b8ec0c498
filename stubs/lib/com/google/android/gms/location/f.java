package com.google.android.gms.location;

import android.content.Context;

/**
 * Stand-in for the fused location service of Google Play services, which runs in a host program
 * that isn't here: the entry point that hands out the location client.
 */
public class f {

    /** A location client for this context. */
    public static b_2 a(Context context) {
        return new b_2(context);
    }
}
