// Stand-in for AppMetrica's id-sync request sender (not served; its server can't be had): keeps each request
// it sends.
package io.appmetrica.analytics.idsync.impl;

import io.appmetrica.analytics.idsync.internal.model.RequestConfig;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class p_2 {
    public final List<RequestConfig> sent = new CopyOnWriteArrayList<>();

    public static void a(p_2 sender, RequestConfig request) {
        sender.sent.add(request);
    }

    /** Sends each of the controller's requests through the sender. */
    public static void a(y_2 controller, p_2 sender) {
        for (RequestConfig request : controller.requests) {
            a(sender, request);
        }
    }
}
