package io.sentry;

/** Stand-in for Sentry's span context (not served): its trace ID (b) and span ID (c). */
public final class f7_2 {
    public final Object b;
    public final Object c;

    public f7_2(Object traceId, Object spanId) {
        this.b = traceId;
        this.c = spanId;
    }
}
