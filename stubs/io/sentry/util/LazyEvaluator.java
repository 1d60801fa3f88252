package io.sentry.util;

import java.util.function.Supplier;

/** Stand-in for Sentry's lazy value (not served): a() computes it on first use and keeps it. */
public final class LazyEvaluator<T> {
    private final Supplier<T> a;
    private T b;

    public LazyEvaluator(Supplier<T> evaluator) {
        this.a = evaluator;
    }

    public synchronized T a() {
        if (b == null) {
            b = a.get();
        }
        return b;
    }
}
