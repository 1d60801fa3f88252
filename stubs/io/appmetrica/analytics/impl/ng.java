// Stand-in for an AppMetrica result source (not served): its value, and the failure path to a callback.
package io.appmetrica.analytics.impl;

public final class ng {
    public final Object value;

    public ng(Object value) {
        this.value = value;
    }

    /** Passes the error on to the callback. */
    public static void b(xg callback, Throwable error) {
        callback.error = error;
    }
}
