package io.sentry.cache;

import io.sentry.cache.tape.d_2;
import io.sentry.r6_2;
import io.sentry.util.LazyEvaluator;

/** Stand-in for Sentry's persisting scope observer (not served): options and breadcrumb queue. */
public final class h_2 {
    public final r6_2 a;
    public final LazyEvaluator<d_2> b;

    public h_2(r6_2 options, LazyEvaluator<d_2> queue) {
        this.a = options;
        this.b = queue;
    }
}
