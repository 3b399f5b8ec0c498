package io.fabric.sdk.android;

import android.content.Context;

/**
 * Stand-in for a crash-reporting service's SDK, which no registry serves: its start call. It does
 * nothing; no reports are sent.
 */
public class Fabric {

    /** Starts the service with the given kit; does nothing here. */
    public static void with(Context context, Object kit) {
    }
}
