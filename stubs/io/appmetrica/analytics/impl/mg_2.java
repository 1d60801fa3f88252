// Stand-in for AppMetrica's result delivery (not served): hands the source's value to the callback.
package io.appmetrica.analytics.impl;

public final class mg_2 {
    private mg_2() {
    }

    public static void a(ng source, xg callback) {
        callback.result = source.value;
    }
}
