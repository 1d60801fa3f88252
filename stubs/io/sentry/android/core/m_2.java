package io.sentry.android.core;

import android.util.Log;

import io.sentry.ILogger;
import io.sentry.t5;

/** Stand-in for Sentry's Android logger (not served): writes to logcat under the tag "Sentry". */
public final class m_2 implements ILogger {
    @Override
    public void b(t5 level, String message, Throwable throwable) {
        switch (level) {
            case ERROR:
                Log.e("Sentry", message, throwable);
                break;
            case INFO:
                Log.i("Sentry", message, throwable);
                break;
            // Other levels log at debug here, unlike Sentry's logger, which gives warnings warn
            // priority.
            default:
                Log.d("Sentry", message, throwable);
        }
    }

    @Override
    public void g(t5 level, String format, Object... args) {
        b(level, String.format(format, args), null);
    }

    @Override
    public void f(t5 level, Throwable throwable, String message) {
        b(level, message, throwable);
    }
}
