package io.sentry.android.ndk;

import io.sentry.ndk.NativeScope;
import io.sentry.r6_2;

/** Stand-in for Sentry's NDK scope observer (not served): its options and the native scope. */
public final class b_2 {
    public final r6_2 a;
    public final NativeScope b = new NativeScope();

    public b_2(r6_2 options) {
        this.a = options;
    }
}
