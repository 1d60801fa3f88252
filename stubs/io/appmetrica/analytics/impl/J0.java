// Stand-in for AppMetrica's plugin error reporter (not served; its server can't be had): keeps each error it reports.
package io.appmetrica.analytics.impl;

import io.appmetrica.analytics.plugins.PluginErrorDetails;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class J0 {
    public final List<PluginErrorDetails> reported = new CopyOnWriteArrayList<>();

    public static void a(J0 reporter, PluginErrorDetails error) {
        reporter.reported.add(error);
    }
}
