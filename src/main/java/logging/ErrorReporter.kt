package logging

import android.util.Log

/** The project's error reporting: invalid or unsupported input, informational lines and caught failures. */
object ErrorReporter {
    private const val TAG = "ErrorReporter"

    /** Reports input that breaks the expected format; the message is built only when reported. */
    @JvmStatic
    fun reportInvalid(message: () -> String) {
        Log.w(TAG, "Invalid: " + message())
    }

    /** Reports input that is well formed but not supported here. */
    @JvmStatic
    fun reportUnsupported(message: () -> String) {
        Log.w(TAG, "Unsupported: " + message())
    }

    @JvmStatic
    fun log(tag: String, message: String) {
        Log.i(tag, message)
    }

    @JvmStatic
    fun report(error: Throwable) {
        Log.e(TAG, "Reported failure", error)
    }
}
