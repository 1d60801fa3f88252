package io.sentry.android.core;

import androidx.lifecycle.ProcessLifecycleOwner;

import io.sentry.ILogger;
import io.sentry.t5;

/** Stand-in for Sentry's app lifecycle integration (not served): watches the process lifecycle. */
public final class e0_2 {
    public d0 a;

    /** Adds its observer to the process lifecycle (call on the main thread). */
    public void c(ILogger logger) {
        a = new d0(logger);
        ProcessLifecycleOwner.get().getLifecycle().addObserver(a);
        logger.g(t5.DEBUG, "AppLifecycleIntegration installed.");
    }
}
