package io.sentry;

/** Stand-in for Sentry's lifecycle token (not served): closing it releases what it holds. */
public interface w extends AutoCloseable {
    @Override
    void close();
}
