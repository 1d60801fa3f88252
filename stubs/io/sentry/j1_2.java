package io.sentry;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/** Stand-in for Sentry's executor service (not served): runs the SDK's background tasks. */
public final class j1_2 {
    private final ExecutorService a;

    public j1_2(ExecutorService executor) {
        this.a = executor;
    }

    /** Closes it: tasks already submitted get up to timeoutMillis to finish, then are interrupted. */
    public void i(long timeoutMillis) {
        a.shutdown();
        try {
            if (!a.awaitTermination(timeoutMillis, TimeUnit.MILLISECONDS)) {
                a.shutdownNow();
            }
        } catch (InterruptedException e) {
            a.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }
}
