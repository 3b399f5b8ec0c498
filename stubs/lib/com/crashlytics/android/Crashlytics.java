package com.crashlytics.android;

/**
 * Stand-in for a crash-reporting service's SDK, which no registry serves: the kit handed to its
 * start call. It holds nothing and does nothing.
 */
public class Crashlytics {

    public Crashlytics() {
    }
}
