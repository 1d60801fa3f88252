// Stand-in for an AppMetrica result callback (not served): keeps the result or the error it was given.
package io.appmetrica.analytics.impl;

public final class xg {
    public volatile Object result;
    public volatile Throwable error;
}
