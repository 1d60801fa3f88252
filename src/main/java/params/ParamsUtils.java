/*
 * Thin wrappers for long values in SharedPreferences. putLong saves through apply, so the new
 * value is in memory at once and reaches disk later.
 */
package params;

import android.content.SharedPreferences;

/** Reads and writes single values in preferences. */
public final class ParamsUtils {
    private ParamsUtils() {
    }

    public static long getLong(SharedPreferences preferences, String key, long defaultValue) {
        return preferences.getLong(key, defaultValue);
    }

    public static void putLong(SharedPreferences preferences, String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }
}
