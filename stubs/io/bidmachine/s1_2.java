// Stand-in for BidMachine's consent watcher (the ad SDK is not served): keeps the current value of each IAB
// consent key of the default preferences.
package io.bidmachine;

import android.content.SharedPreferences;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class s1_2 {
    public static final String[] i = {"IABTCF_TCString", "IABUSPrivacy_String", "IABGPP_HDR_GppString"};
    public final Map<String, Object> values = new ConcurrentHashMap<>();
    public final SharedPreferences.OnSharedPreferenceChangeListener a = (prefs, key) -> {
        if (Arrays.asList(i).contains(key)) {
            a(prefs, key);
        }
    };

    public void a(SharedPreferences prefs, String key) {
        Object value = prefs.getAll().get(key);
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }
}
