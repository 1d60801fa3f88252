package app.task

import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import io.sentry.SpotlightIntegration
import io.sentry.android.core.AnrIntegration
import io.sentry.android.core.SentryAndroidOptions
import io.sentry.android.core.internal.modules.a_2
import io.sentry.android.core.l0
import io.sentry.android.ndk.b_2
import io.sentry.android.replay.capture.f
import io.sentry.android.replay.util.c as ReplayExecutor
import io.sentry.android.replay.util.d_2
import io.sentry.c5
import io.sentry.f7_2
import io.sentry.h_2
import io.sentry.ndk.NativeScope
import io.sentry.r6_2
import io.sentry.t5
import io.sentry.util.LazyEvaluator
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import java.util.Date
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPInputStream
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowStatFs
import io.sentry.cache.h_2 as BreadcrumbCache
import io.sentry.cache.tape.d_2 as FileQueue

@RunWith(RobolectricTestRunner::class)
class DispatchTaskSentryTest {
    private val options = r6_2()
    private val bodies = LinkedBlockingQueue<String>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/stream") { exchange ->
            bodies.add(GZIPInputStream(exchange.requestBody).reader().readText())
            exchange.sendResponseHeaders(200, -1)
            exchange.close()
        }
        start()
    }

    @After
    fun stop() = server.stop(0)

    private fun run(type: Int, target: Any?, argument: Any?) = DispatchTask(type, target, argument).run()

    private fun logs() = ShadowLog.getLogsForTag("Sentry").map { "${"VDIWE"[it.type - 2]} ${it.msg}" }

    private fun spotlight(header: Map<String, Any>, taskOptions: r6_2? = options) {
        options.spotlightConnectionUrl = "http://127.0.0.1:${server.address.port}/stream"
        run(18, SpotlightIntegration(taskOptions, options.logger), c5(header, listOf(mapOf("type" to "event", "message" to "hi"))))
    }

    @Test
    fun spotlightUploadsTheGzippedEnvelope() {
        spotlight(mapOf("event_id" to "e1"))
        val body = """{"event_id":"e1"}""" + "\n" + """{"type":"event","length":31}""" + "\n" + """{"type":"event","message":"hi"}""" + "\n"
        assertEquals(body, bodies.poll(5, TimeUnit.SECONDS))
        assertEquals(listOf("D Envelope sent to spotlight: 200"), logs())
    }

    @Test
    fun spotlightWithoutOptionsFailsBeforeConnectingAndIsLogged() {
        spotlight(mapOf("event_id" to "e1"), null)
        assertNull(bodies.poll(200, TimeUnit.MILLISECONDS))
        assertEquals(listOf("E An exception occurred while creating the connection to spotlight."), logs())
    }

    @Test
    fun spotlightFailedWriteStillReadsTheResponse() {
        spotlight(mapOf("sample_rate" to Double.NaN))
        assertEquals(listOf("E An exception occurred while submitting the envelope to the Sentry server.", "D Envelope sent to spotlight: 200"), logs())
    }

    @Test
    fun deviceStorageIsReadFromStatFs() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        ShadowStatFs.registerStats(context.getExternalFilesDir(null), 1000, 600, 250)
        val device = io.sentry.protocol.f()
        run(22, l0(context, options), device)
        assertEquals(listOf(4_096_000L, 1_024_000L, null, null), listOf(device.r, device.s, device.t, device.u))
    }

    @Test
    fun ndkBreadcrumbAndTraceReachTheNativeScope() {
        val crumb = h_2(Date(0)).apply { j = t5.INFO; e = "Tapped"; h = "ui.click"; f = "user"; g["view"] = "search" }
        run(24, b_2(options), crumb)
        assertEquals(listOf("info", "Tapped", "ui.click", "user", "1970-01-01T00:00:00.000Z", """{"view":"search"}"""), NativeScope.breadcrumbs.last().toList())
        run(25, b_2(options), f7_2("0af7651916cd43dd8448eb211c80319c", "b7ad6b7169203331"))
        assertEquals(listOf("0af7651916cd43dd8448eb211c80319c", "b7ad6b7169203331"), NativeScope.trace.toList())
    }

    @Test
    fun emptyBreadcrumbDataPassesNull() {
        run(24, b_2(options), h_2(Date(0)).apply { e = "Tapped" })
        assertNull(NativeScope.breadcrumbs.last()[5])
    }

    @Test
    fun replayAndModuleTasksRun() {
        val folder = Files.createTempDirectory("replay").toFile().apply { resolve("0.mp4").writeText("x") }
        val capture = f().apply { a = 3 }
        run(26, folder, capture)
        assertEquals(listOf(false, -1), listOf(folder.exists(), capture.a))
        val ran = mutableListOf<String>()
        run(27, a_2 { ran += "finalize" }, options)
        run(28, d_2("encode") { ran += "encode" }, ReplayExecutor(options))
        assertEquals(listOf("finalize", "encode"), ran)
    }

    @Test
    fun failingTaskIsLoggedNotRethrown() {
        run(27, a_2 { error("disk full") }, options)
        run(28, d_2("encode") { error("codec") }, ReplayExecutor(options))
        run(28, Runnable { error("codec") }, ReplayExecutor(options))
        val prefix = "E Failed to execute task "
        assertEquals(listOf(prefix + "ReplayIntegration.finalize_previous_replay", prefix + "encode", prefix), logs())
    }

    @Test
    fun defaultBranchQueuesTheBreadcrumb() {
        val file = File.createTempFile("breadcrumbs", ".queue")
        run(99, BreadcrumbCache(options, LazyEvaluator { FileQueue(file, options.serializer) }), h_2(Date(0)).apply { e = "Opened" })
        assertEquals("""{"timestamp":"1970-01-01T00:00:00.000Z","message":"Opened","data":{}}""" + "\n", file.readText())
    }

    @Test
    fun defaultBranchLogsOnlyIOException() {
        val folder = Files.createTempDirectory("queue").toFile()
        run(-1, BreadcrumbCache(options, LazyEvaluator { FileQueue(folder, options.serializer) }), h_2(Date(0)))
        assertEquals(listOf("E Failed to add breadcrumb to file queue"), logs())
        val broken = BreadcrumbCache(options, LazyEvaluator<FileQueue> { error("no queue") })
        assertThrows(IllegalStateException::class.java) { run(-1, broken, h_2(Date(0))) }
    }

    @Test
    fun anrTokenIsClosedOnBothPaths() {
        val anr = AnrIntegration()
        run(19, anr, SentryAndroidOptions())
        assertEquals(listOf(true, false), listOf(anr.c, anr.d.isLocked))
        val failing = AnrIntegration()
        assertThrows(NullPointerException::class.java) { run(19, failing, null) }
        assertFalse(failing.d.isLocked)
    }
}
