// Stand-in for AppMetrica's billing product info (not served under this name): a product and its price.
package io.appmetrica.analytics.billinginterface.internal;

public final class ProductInfo {
    public final String sku;
    public final long priceMicros;

    public ProductInfo(String sku, long priceMicros) {
        this.sku = sku;
        this.priceMicros = priceMicros;
    }

    @Override
    public String toString() {
        return sku + " " + priceMicros;
    }
}
