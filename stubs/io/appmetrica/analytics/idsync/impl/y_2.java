// Stand-in for AppMetrica's id-sync controller (not served): the requests it has to send.
package io.appmetrica.analytics.idsync.impl;

import io.appmetrica.analytics.idsync.internal.model.RequestConfig;

import java.util.List;

public final class y_2 {
    public final List<RequestConfig> requests;

    public y_2(List<RequestConfig> requests) {
        this.requests = requests;
    }
}
