/*
 * Runs DispatchTask for a series of numbered types, each with a target and an argument set up
 * here, and prints what each one left behind rather than asserting. The cases run in order and
 * share one options object, so later ones see the shutdown timeout and Spotlight URL set earlier.
 */
package examples

import android.content.ContextWrapper
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import app.task.DispatchTask
import com.sun.net.httpserver.HttpServer
import io.sentry.*
import io.sentry.android.core.*
import io.sentry.android.core.internal.modules.a_2
import io.sentry.android.core.internal.util.r_2
import io.sentry.android.ndk.b_2
import io.sentry.android.replay.capture.f
import io.sentry.android.replay.util.*
import io.sentry.cache.tape.d_2 as FileQueue
import io.sentry.ndk.NativeScope
import io.sentry.util.LazyEvaluator
import java.net.InetSocketAddress
import java.nio.file.Files
import java.util.Date
import java.util.concurrent.Executors
import java.util.zip.GZIPInputStream
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.shadows.*

/** Not a test: DispatchTask's Sentry tasks. mvn test -Dtest=SentryDispatchExample */
@RunWith(RobolectricTestRunner::class)
class SentryDispatchExample {
    // Builds a DispatchTask and calls run directly, so each case finishes on the test thread
    // before the next line starts.
    private fun task(type: Int, target: Any?, argument: Any?) = DispatchTask(type, target, argument).run()

    // Each call makes a new, empty temp directory, and none of them is deleted afterwards.
    private fun temp() = Files.createTempDirectory("sentry").toFile()

    @Test
    fun run() {
        val options = SentryAndroidOptions().apply { shutdownTimeoutMillis = 300 }
        // The single thread is kept busy sleeping for 5 s, so the printed duration of case 17
        // shows whether closing waited for that work or ended near the 300 ms timeout. runCatching
        // swallows the interrupt if the sleep is cut short.
        val executor = Executors.newSingleThreadExecutor().apply { execute { runCatching { Thread.sleep(5000) } } }
        val start = System.nanoTime()
        task(17, l4(options), j1_2(executor))
        println("17 executor closed after ${(System.nanoTime() - start) / 1_000_000} ms")

        // Port 0 lets the system pick a free port, which the Spotlight URL below reads back.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply { start() }
        server.createContext("/") {
            // The body is read through GZIPInputStream, so the handler expects gzip-compressed
            // data.
            println("18 spotlight got:\n" + GZIPInputStream(it.requestBody).reader().readText())
            it.sendResponseHeaders(200, -1)
            it.close()
        }
        options.spotlightConnectionUrl = "http://127.0.0.1:${server.address.port}/"
        task(18, SpotlightIntegration(options, options.logger), c5(mapOf("id" to 7), listOf(mapOf("type" to "event", "message" to "Failed"))))
        server.stop(0)

        val anr = AnrIntegration()
        task(19, anr, options)
        val lifecycle = e0_2()
        task(20, lifecycle, options.logger)
        task(21, lifecycle, lifecycle.a)
        println("19 ANR registered=${anr.c}; 20, 21 observers left: ${(ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry).observerCount}")

        val sdcard = temp()
        // Reports the temp directory as a second external files directory, alongside the app's own
        // one.
        val context = object : ContextWrapper(RuntimeEnvironment.getApplication()) {
            override fun getExternalFilesDirs(type: String?) = arrayOf(getExternalFilesDir(type), sdcard)
        }
        // The total, free and available block counts differ between the two volumes, so the
        // printed device figures can be told apart by volume.
        ShadowStatFs.registerStats(context.getExternalFilesDir(null), 250_000, 120_000, 100_000)
        ShadowStatFs.registerStats(sdcard, 500_000, 400_000, 300_000)
        val device = io.sentry.protocol.f()
        task(22, l0(context, options), device)
        val frames = r_2()
        task(23, frames, m_2())
        println("22 storage ${device.r} ${device.s} ${device.t} ${device.u}\n23 Choreographer: ${frames.k}")

        val ndk = b_2(options)
        task(24, ndk, h_2(Date()).apply { j = t5.INFO; e = "Search"; g["q"] = "iso" })
        task(25, ndk, f7_2("trace1", "span1"))
        println("24, 25 native: ${NativeScope.breadcrumbs.last().toList()} ${NativeScope.trace.toList()}")

        val replay = temp().apply { resolve("0.mp4").writeText("x") }
        val capture = f().apply { a = 4 }
        task(26, replay, capture)
        println("26 folder exists=${replay.exists()}, segment=${capture.a}")
        task(27, a_2 { println("27 ran") }, options)
        task(28, d_2("encode") { error("encoder gone") }, c(options))

        val queue = temp().resolve("queue")
        task(99, io.sentry.cache.h_2(options, LazyEvaluator { FileQueue(queue, options.serializer) }), h_2(Date()).apply { e = "Downloads" })
        println("default queued: " + queue.readText())
        // android.util.Log priorities run from VERBOSE 2 to ERROR 6, so type - 2 indexes this
        // string; for example, WARN (5) prints as W.
        ShadowLog.getLogsForTag("Sentry").forEach { println("log ${"VDIWE"[it.type - 2]} ${it.msg} ${it.throwable ?: ""}") }
    }
}
