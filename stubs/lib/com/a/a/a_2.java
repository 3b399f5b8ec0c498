package com.a.a;

/**
 * Stand-in for a crash-reporting service's SDK, which no registry serves: the kit handed to its
 * start call. It holds nothing and does nothing.
 */
public class a_2 {

    public a_2() {
    }
}
