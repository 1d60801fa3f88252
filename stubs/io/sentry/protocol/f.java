package io.sentry.protocol;

/** Stand-in for Sentry's device record (not served): its storage figures, in bytes. */
public final class f {
    /** Total and free internal storage. */
    public Long r;
    public Long s;
    /** Total and free external storage. */
    public Long t;
    public Long u;
}
