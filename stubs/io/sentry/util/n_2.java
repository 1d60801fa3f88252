package io.sentry.util;

import android.os.Build;

/** Stand-in for Sentry's device check (not served): whether the app runs in an Android emulator. */
public final class n_2 {
    public static final boolean a = Build.FINGERPRINT.startsWith("generic")
            || Build.HARDWARE.equals("goldfish") || Build.HARDWARE.equals("ranchu");
}
