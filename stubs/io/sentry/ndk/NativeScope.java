package io.sentry.ndk;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for Sentry's native scope (the NDK layer can't be had here): keeps the breadcrumbs and
 * the trace it is handed, as the native side would.
 */
public final class NativeScope {
    /** Each breadcrumb as level, message, category, type, timestamp, data. */
    public static final List<String[]> breadcrumbs = new CopyOnWriteArrayList<>();
    /** The trace ID and span ID last set. */
    public static volatile String[] trace;

    public static void nativeAddBreadcrumb(String level, String message, String category, String type, String timestamp, String data) {
        breadcrumbs.add(new String[] {level, message, category, type, timestamp, data});
    }

    public static void nativeSetTrace(String traceId, String spanId) {
        trace = new String[] {traceId, spanId};
    }
}
