package io.sentry.android.core;

import io.sentry.r6_2;

/** Stand-in for Sentry's Android options (not served): the options the Android integrations take. */
public final class SentryAndroidOptions extends r6_2 {
}
