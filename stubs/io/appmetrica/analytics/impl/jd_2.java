// Stand-in for an AppMetrica list consumer (not served): keeps, in order, the items of each list passed on to it.
package io.appmetrica.analytics.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class jd_2 {
    public final List<Object> items = new CopyOnWriteArrayList<>();

    public static void a(jd_2 consumer, ArrayList<?> list) {
        consumer.items.addAll(list);
    }
}
