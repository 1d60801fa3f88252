package io.sentry.android.replay.util;

import io.sentry.r6_2;

/** Stand-in for Sentry's replay executor (not served): the options it logs through. */
public final class c {
    public final r6_2 c;

    public c(r6_2 options) {
        this.c = options;
    }
}
