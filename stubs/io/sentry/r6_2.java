package io.sentry;

import io.sentry.android.core.m_2;

/** Stand-in for Sentry's options (not served): logger, serializer, spotlight URL, shutdown timeout. */
public class r6_2 {
    /**
     * Defaults to logging every level to logcat, unlike Sentry, whose default logger discards
     * everything.
     */
    private ILogger logger = new m_2();
    private final JsonSerializer serializer = new JsonSerializer();
    private String spotlightConnectionUrl;
    private long shutdownTimeoutMillis = 2000;

    public ILogger getLogger() {
        return logger;
    }

    public void setLogger(ILogger logger) {
        this.logger = logger;
    }

    public JsonSerializer getSerializer() {
        return serializer;
    }

    public String getSpotlightConnectionUrl() {
        return spotlightConnectionUrl;
    }

    public void setSpotlightConnectionUrl(String spotlightConnectionUrl) {
        this.spotlightConnectionUrl = spotlightConnectionUrl;
    }

    public long getShutdownTimeoutMillis() {
        return shutdownTimeoutMillis;
    }

    public void setShutdownTimeoutMillis(long shutdownTimeoutMillis) {
        this.shutdownTimeoutMillis = shutdownTimeoutMillis;
    }
}
