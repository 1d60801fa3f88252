package io.sentry.util;

import io.sentry.w;

import java.util.concurrent.locks.ReentrantLock;

/** Stand-in for Sentry's lock (not served): d() locks it and gives the token that unlocks it. */
public final class AutoClosableReentrantLock extends ReentrantLock {
    public w d() {
        lock();
        return this::unlock;
    }
}
