package examples

import android.media.metrics.PlaybackStateEvent
import app.task.Callers
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

/**
 * Not a test (a plain test run skips it): runs a DispatchTask for each of task types 0 to 16 on the targets and
 * arguments that Callers (in DispatchTaskTest.kt) builds, and prints what each callback did.
 *   mvn test -Dtest=DispatchTaskExample
 */
@RunWith(RobolectricTestRunner::class)
class DispatchTaskExample {
    @Test
    fun run() = with(Callers(RuntimeEnvironment.getApplication())) {
        player.eventCollector.periodQueue.currentPeriod = "period#0"
        run(*IntArray(17) { it })
        println("0-2 session got: " + reported.joinToString { (it as? PlaybackStateEvent)?.run { "PlaybackStateEvent { state = $state }" } ?: "$it" })
        println("3   worker result: ${worker.future.get()}")
        println("4-5 analytics events: $events")
        println("6   billing reported: ${billing.reported}\n7-8 id-sync sent: ${sender.sent}")
        println("9   image received: ${image?.width}x${image?.height}\n10  plugin errors: ${plugin.reported}\n11  handled: ${kb.handled}")
        println("12  passed on: ${jd.items}\n13  result: ${ok.result}\n14  error: ${failed.error}")
        val stored = storage.PreferenceStore.getPreferences(RuntimeEnvironment.getApplication()).getLong("first_app_launch_ms", 0)
        println("15  first_app_launch_ms stored $stored, z ${core.z}; start task ran ${core.n.starts.size}x; init callback ${inits}x; " +
            "initialized ${core.initialized}; logged ${ShadowLog.getLogsForTag("BidMachine").map { it.msg }}")
        println("16  sessions: ${core.q.sessions}")
    }
}
