package time

import java.util.concurrent.TimeUnit

object TimeUtils {
    /** Nanoseconds (System.nanoTime differences) to whole milliseconds. */
    @JvmStatic
    fun toMillis(nanos: Long): Long = TimeUnit.NANOSECONDS.toMillis(nanos)
}
