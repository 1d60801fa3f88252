package io.sentry.android.core;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import io.sentry.ILogger;
import io.sentry.t5;

/** Stand-in for Sentry's app lifecycle watcher (not served): logs each process lifecycle event. */
public final class d0 implements LifecycleEventObserver {
    private final ILogger a;

    public d0(ILogger logger) {
        this.a = logger;
    }

    @Override
    public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
        a.g(t5.DEBUG, "App lifecycle: %s", event);
    }
}
