package io.sentry;

import java.util.List;
import java.util.Map;

/** Stand-in for Sentry's envelope (not served): a header and items, each item naming its "type". */
public final class c5 {
    public final Map<String, ?> a;
    public final List<? extends Map<String, ?>> b;

    public c5(Map<String, ?> header, List<? extends Map<String, ?>> items) {
        this.a = header;
        this.b = items;
    }
}
