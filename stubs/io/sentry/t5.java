package io.sentry;

/** Stand-in for Sentry's level (not served): the levels its loggers and breadcrumbs use here. */
public enum t5 {
    DEBUG,
    INFO,
    ERROR
}
