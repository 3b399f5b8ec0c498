package a.a.a.a;

import android.content.Context;

/**
 * Stand-in for a crash-reporting service's SDK, which no registry serves: its start call. It does
 * nothing; no reports are sent.
 */
public class c {

    /** Starts the service with the given kit; does nothing here. */
    public static void a(Context context, Object kit) {
    }
}
