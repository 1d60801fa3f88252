package io.sentry.android.core;

import android.content.Context;

import io.sentry.r6_2;

/** Stand-in for Sentry's device info provider (not served): its context and options. */
public final class l0 {
    public final Context a;
    public final r6_2 b;

    public l0(Context context, r6_2 options) {
        this.a = context;
        this.b = options;
    }
}
