package io.sentry.android.replay.capture;

/** Stand-in for Sentry's replay capture strategy (not served): the segment it records. */
public class f {
    public int a;

    /** Sets the current segment; -1 means none. */
    public void j(int segment) {
        a = segment;
    }
}
