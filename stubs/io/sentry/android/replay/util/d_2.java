package io.sentry.android.replay.util;

/** Stand-in for Sentry's named replay task (not served): runs the work it is given; b is its name. */
public final class d_2 implements Runnable {
    private final Runnable a;
    public final String b;

    public d_2(String name, Runnable task) {
        this.b = name;
        this.a = task;
    }

    @Override
    public void run() {
        a.run();
    }
}
