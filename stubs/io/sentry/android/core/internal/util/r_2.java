package io.sentry.android.core.internal.util;

import android.view.Choreographer;

/** Stand-in for Sentry's frame metrics collector (not served): the Choreographer it reads frames from. */
public final class r_2 {
    public Choreographer k;
}
