package io.sentry.android.core.internal.modules;

/** Stand-in for one of Sentry's deferred tasks (not served): runs the work it is given. */
public final class a_2 implements Runnable {
    private final Runnable a;

    public a_2(Runnable task) {
        this.a = task;
    }

    @Override
    public void run() {
        a.run();
    }
}
