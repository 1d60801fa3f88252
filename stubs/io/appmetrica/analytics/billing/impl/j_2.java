// Stand-in for AppMetrica's billing reporter (not served; its server can't be had): keeps each product it reports.
package io.appmetrica.analytics.billing.impl;

import io.appmetrica.analytics.billinginterface.internal.ProductInfo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class j_2 {
    public final List<ProductInfo> reported = new CopyOnWriteArrayList<>();

    public static void a(j_2 reporter, ProductInfo product) {
        reporter.reported.add(product);
    }
}
