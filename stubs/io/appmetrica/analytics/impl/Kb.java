// Stand-in for AppMetrica's report handler (not served; its server can't be had): keeps each report it is handed.
package io.appmetrica.analytics.impl;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Kb {
    public final List<V> handled = new CopyOnWriteArrayList<>();

    public static void a(Kb handler, V report) {
        handler.handled.add(report);
    }
}
