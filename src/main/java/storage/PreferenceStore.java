/*
 * Opens the private preferences file app_store; Android returns the same instance for the same
 * name.
 */
package storage;

import android.content.Context;
import android.content.SharedPreferences;

/** The app's own preferences file. */
public final class PreferenceStore {
    private PreferenceStore() {
    }

    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("app_store", Context.MODE_PRIVATE);
    }
}
