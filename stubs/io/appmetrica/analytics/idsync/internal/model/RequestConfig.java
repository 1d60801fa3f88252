// Stand-in for AppMetrica's id-sync request config (not served under this name): the request's type and URL.
package io.appmetrica.analytics.idsync.internal.model;

public final class RequestConfig {
    public final String type;
    public final String url;

    public RequestConfig(String type, String url) {
        this.type = type;
        this.url = url;
    }

    @Override
    public String toString() {
        return type + " " + url;
    }
}
