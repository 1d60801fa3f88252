// Stand-in for AppMetrica's plugin error details (not served under this name): an error from a plugin's runtime.
package io.appmetrica.analytics.plugins;

public final class PluginErrorDetails {
    public final String exceptionClass;
    public final String message;

    public PluginErrorDetails(String exceptionClass, String message) {
        this.exceptionClass = exceptionClass;
        this.message = message;
    }

    @Override
    public String toString() {
        return exceptionClass + ": " + message;
    }
}
