// Stand-in for an AppMetrica report (not served): a named event and its value.
package io.appmetrica.analytics.impl;

public final class V {
    public final String name;
    public final String value;

    public V(String name, String value) {
        this.name = name;
        this.value = value;
    }

    @Override
    public String toString() {
        return name + "=" + value;
    }
}
