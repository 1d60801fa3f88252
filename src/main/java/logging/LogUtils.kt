package logging

import android.util.Log

/** The project's logging helper: writes a prefixed value to the Android log. */
object LogUtils {
    /**
     * Logs [prefix] followed by [value] under [tag] at [priority] (android.util.Log's levels, 2 to 7).
     * [flags] is kept for callers that pass it; no flag changes the output.
     */
    @JvmStatic
    fun logWithPrefix(flags: Int, priority: Int, value: String?, prefix: String, tag: String) {
        Log.println(priority, tag, prefix + value)
    }
}
