/*
 * Runs DispatchTask with task types 18, 19, 22, 24 to 28, 99 and -1 on Sentry targets and checks
 * what each one did, under Robolectric. A local HTTP server unzips each spotlight upload and
 * queues it as text. logs() reads back the lines logged under the Sentry tag, each prefixed by a
 * letter for its level.
 */
package app.task

import com.sun.net.httpserver.HttpServer
import io.sentry.*
import io.sentry.android.core.*
import io.sentry.android.core.internal.modules.a_2
import io.sentry.android.ndk.b_2
import io.sentry.android.replay.capture.f
import io.sentry.android.replay.util.*
import io.sentry.cache.h_2 as BreadcrumbCache
import io.sentry.cache.tape.d_2 as FileQueue
import io.sentry.ndk.NativeScope
import io.sentry.util.LazyEvaluator
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import java.util.Date
import java.util.concurrent.LinkedBlockingQueue
import java.util.zip.GZIPInputStream
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.shadows.*

@RunWith(RobolectricTestRunner::class)
class DispatchTaskSentryTest {
    private val options = r6_2()
    private val bodies = LinkedBlockingQueue<String>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        // Uploads arrive gzip-compressed and are unzipped before they are queued. Every request
        // gets a 200 with no body.
        createContext("/") { bodies.add(GZIPInputStream(it.requestBody).reader().readText()); it.sendResponseHeaders(200, -1); it.close() }
        start()
    }

    @After
    fun stop() = server.stop(0)

    private fun run(type: Int, target: Any?, argument: Any?) = DispatchTask(type, target, argument).run()

    // Android log priorities run from 2 (VERBOSE) to 6 (ERROR), so type - 2 indexes V, D, I, W, E.
    private fun logs() = ShadowLog.getLogsForTag("Sentry").map { "${"VDIWE"[it.type - 2]} ${it.msg}" }

    private fun spotlight(header: Map<String, Any>, taskOptions: r6_2? = options) {
        options.spotlightConnectionUrl = "http://127.0.0.1:${server.address.port}/"
        // taskOptions goes to the integration while the logger always comes from options, so a
        // test can pass null options and still read the log.
        run(18, SpotlightIntegration(taskOptions, options.logger), c5(header, listOf(mapOf("type" to "event"))))
    }

    private fun crumb() = h_2(Date(0)).apply { e = "Tapped" }

    private fun temp() = Files.createTempDirectory("sentry").toFile()

    private fun cache(file: File) = BreadcrumbCache(options, LazyEvaluator { FileQueue(file, options.serializer) })

    @Test
    fun spotlightUpload() {
        spotlight(mapOf("id" to 1))
        // The envelope is written as the header line, then the item header with length 16 (the
        // length of {"type":"event"}), then the item, each line ending in a newline.
        assertEquals("{\"id\":1}\n{\"type\":\"event\",\"length\":16}\n{\"type\":\"event\"}\n", bodies.poll())
        assertEquals(listOf("D Envelope sent to spotlight: 200"), logs())
    }

    @Test
    fun noOptionsFailsBeforeConnecting() {
        spotlight(mapOf("id" to 1), null)
        assertEquals(0, bodies.size)
        assertEquals(listOf("E An exception occurred while creating the connection to spotlight."), logs())
    }

    @Test
    fun failedWriteStillReadsResponse() {
        // JSON has no NaN, so writing the header fails and is logged. The response is still read,
        // and its 200 is logged after the error.
        spotlight(mapOf("rate" to Double.NaN))
        assertEquals(listOf("E An exception occurred while submitting the envelope to the Sentry server.", "D Envelope sent to spotlight: 200"), logs())
    }

    @Test
    fun deviceStorage() {
        val app = RuntimeEnvironment.getApplication()
        // The shadow reports 4096-byte blocks, so 1000 blocks give 4,096,000 total bytes and 250
        // available blocks give 1,024,000: the values expected in r and s.
        ShadowStatFs.registerStats(app.getExternalFilesDir(null), 1000, 600, 250)
        val device = io.sentry.protocol.f()
        run(22, l0(app, options), device)
        assertEquals(listOf(4_096_000L, 1_024_000L, null, null), listOf(device.r, device.s, device.t, device.u))
    }

    @Test
    fun ndkBreadcrumbAndTrace() {
        run(24, b_2(options), crumb().apply { j = t5.INFO; h = "ui"; f = "user"; g["view"] = "list" })
        // The native breadcrumb holds, in order: the level, the message, the h and f values,
        // Date(0) as an ISO timestamp, and the data as JSON.
        assertEquals("info Tapped ui user 1970-01-01T00:00:00.000Z {\"view\":\"list\"}", NativeScope.breadcrumbs.last().joinToString(" "))
        run(25, b_2(options), f7_2("trace1", "span1"))
        assertEquals(listOf("trace1", "span1"), NativeScope.trace.toList())
    }

    @Test
    fun emptyBreadcrumbDataPassesNull() {
        run(24, b_2(options), crumb())
        // Without data, index 5 (where the data JSON would be) is null.
        assertNull(NativeScope.breadcrumbs.last()[5])
    }

    @Test
    fun replayAndModuleTasks() {
        val folder = temp().apply { resolve("0.mp4").writeText("x") }
        val capture = f().apply { a = 3 }
        run(26, folder, capture)
        assertEquals(listOf(false, -1), listOf(folder.exists(), capture.a))
        val ran = mutableListOf<String>()
        run(27, a_2 { ran += "a" }, options)
        run(28, d_2("b") { ran += "b" }, c(options))
        assertEquals(listOf("a", "b"), ran)
    }

    @Test
    fun failingTaskIsLoggedNotRethrown() {
        run(27, a_2 { error("disk") }, options)
        run(28, d_2("encode") { error("codec") }, c(options))
        run(28, Runnable { error("codec") }, c(options))
        val failed = "E Failed to execute task "
        // A failing task is logged with its name. A plain Runnable has none, so its message ends
        // after "task ".
        assertEquals(listOf(failed + "ReplayIntegration.finalize_previous_replay", failed + "encode", failed), logs())
    }

    @Test
    fun breadcrumbQueue() {
        val file = temp().resolve("queue")
        run(99, cache(file), crumb())
        // Task 99 appends the breadcrumb as one JSON line; empty data still appears as {}.
        assertEquals("{\"timestamp\":\"1970-01-01T00:00:00.000Z\",\"message\":\"Tapped\",\"data\":{}}\n", file.readText())
    }

    @Test
    fun onlyIOExceptionIsLogged() {
        // A directory can't be opened as the queue file, so the failure is only logged. An
        // IllegalStateException from the lazy queue is thrown on to the caller instead.
        run(-1, cache(temp()), crumb())
        assertEquals(listOf("E Failed to add breadcrumb to file queue"), logs())
        val broken = BreadcrumbCache(options, LazyEvaluator<FileQueue> { error("no queue") })
        assertThrows(IllegalStateException::class.java) { run(-1, broken, crumb()) }
    }

    @Test
    fun anrTokenClosedOnBothPaths() {
        val anr = AnrIntegration()
        run(19, anr, SentryAndroidOptions())
        // Whether the task succeeds or throws on null options, d ends unlocked.
        assertEquals(listOf(true, false), listOf(anr.c, anr.d.isLocked))
        val failing = AnrIntegration()
        assertThrows(NullPointerException::class.java) { run(19, failing, null) }
        assertFalse(failing.d.isLocked)
    }
}
