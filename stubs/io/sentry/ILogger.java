package io.sentry;

/** Stand-in for Sentry's logger interface (not served): the three log forms its callers use. */
public interface ILogger {
    void b(t5 level, String message, Throwable throwable);

    void g(t5 level, String format, Object... args);

    void f(t5 level, Throwable throwable, String message);
}
