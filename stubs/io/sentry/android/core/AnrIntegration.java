package io.sentry.android.core;

import io.sentry.t5;
import io.sentry.util.AutoClosableReentrantLock;

/** Stand-in for Sentry's ANR integration (not served): c tells whether it is registered. */
public final class AnrIntegration {
    public boolean c;
    public final AutoClosableReentrantLock d = new AutoClosableReentrantLock();

    /** Registers it with options. */
    public void a(SentryAndroidOptions options) {
        options.getLogger().g(t5.DEBUG, "AnrIntegration installed.");
        c = true;
    }
}
