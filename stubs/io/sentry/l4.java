package io.sentry;

/** Stand-in for Sentry's client (not served): holds its options. */
public final class l4 {
    private final r6_2 options;

    public l4(r6_2 options) {
        this.options = options;
    }

    public r6_2 getOptions() {
        return options;
    }
}
