/*
 * Drives DispatchTask types 0 to 16 through Callers, which builds a target and an argument for
 * each type and records what the targets did. dispatch() runs its (type, target, argument) triples
 * in order. It then waits for the work they posted: the main looper, the thread pool behind
 * d1_2.l(), and the coroutines of StartupScope. Tests can therefore assert straight after it.
 * recordMediaMetrics installs a binder that keeps every event reported through
 * MediaMetricsManager.
 */
package app.task

import android.content.Context
import android.graphics.Bitmap
import android.media.metrics.*
import android.os.*
import android.preference.PreferenceManager
import androidx.work.impl.workers.ConstraintTrackingWorker
import audio.*
import bridge.*
import com.google.common.util.concurrent.SettableFuture
import concurrency.ThreadPoolTaskExecutor
import io.appmetrica.analytics.billing.impl.j_2
import io.appmetrica.analytics.billinginterface.internal.ProductInfo
import io.appmetrica.analytics.idsync.impl.*
import io.appmetrica.analytics.idsync.internal.model.RequestConfig
import io.appmetrica.analytics.impl.*
import io.appmetrica.analytics.plugins.PluginErrorDetails
import io.bidmachine.*
import java.lang.reflect.Proxy
import kotlinx.coroutines.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.*
import player.*
import renderer.RendererCallback
import startup.StartupScope

/** Puts a media metrics service that keeps each reported event behind MediaMetricsManager. */
fun recordMediaMetrics() = mutableListOf<Any>().also { reported ->
    ShadowServiceManager.addBinderService(Context.MEDIA_METRICS_SERVICE, IMediaMetricsManager::class.java,
        Proxy.newProxyInstance(IMediaMetricsManager::class.java.classLoader, arrayOf(IMediaMetricsManager::class.java)) { _, m, a ->
            if (m.name.startsWith("report")) reported += a[1]
            // Every binder call answers null; only methods named report... are recorded, by their
            // second argument.
            null
        } as IMediaMetricsManager)
}

/** Runs (taskType, target, argument) triplets, then what they posted: looper, start task, coroutines. */
fun dispatch(vararg tasks: Any?) {
    // The argument count must be a multiple of three, or it[2] fails on the last group.
    tasks.toList().chunked(3).forEach { DispatchTask(it[0] as Int, it[1], it[2]).run() }
    ShadowLooper.idleMainLooper()
    (d1_2.l() as ThreadPoolTaskExecutor).executor.submit {}.get()
    // joinAll waits for every child of StartupScope's supervisor job, which includes each launched
    // start-up coroutine.
    runBlocking { StartupScope.scope.coroutineContext[Job]!!.children.toList().joinAll() }
}

/** A target and an argument for each of task types 0 to 16, built as their callers build them, and what each did. */
class Callers(context: Context) {
    val reported = recordMediaMetrics(); val holder = PlaybackMetricsHolder(context); val events = mutableListOf<String>()
    /**
     * Each event is kept as "id (event), time". The tests compare the part before ", " and look
     * for the period in the time.
     */
    val player = Player().apply { eventCollector.addListener { time, id, event -> events += "$id ($event), $time" } }
    val listener = AnalyticsListener(Handler(Looper.getMainLooper()), PlayerListener(player))
    var image: Bitmap? = null; var inits = 0; val worker = ConstraintTrackingWorker(); val billing = j_2(); val sender = p_2()
    val plugin = J0(); val kb = Kb(); val jd = jd_2(); val ok = xg(); val failed = xg()
    val core = y0_2().apply { A.callback = InitCallback { inits++ } }
    private val request = RequestConfig("gaid", "http://localhost:1/sync")
    /**
     * This list is indexed by type: entry n is the target and argument for type n, 17 entries in
     * all. run() looks them up here.
     */
    val tasks = listOf(holder to TrackChangeEvent.Builder(TrackChangeEvent.TRACK_TYPE_VIDEO).setWidth(1280).build(),
        holder to PlaybackStateEvent.Builder().setState(PlaybackStateEvent.STATE_BUFFERING).build(),
        holder to PlaybackErrorEvent.Builder().setException(Exception()).setErrorCode(6).build(),
        worker to SettableFuture.create<Any>().apply { set("SUCCESS") }, listener to DecoderStats(),
        RendererCallback(AudioRenderer(listener)) to AudioEvent("underrun_ms", 120), billing to ProductInfo("pro.month", 2990000),
        sender to request, y_2(listOf(request, RequestConfig("oaid", "http://localhost:1/oaid"))) to sender,
        ImageCallback { image = it } to Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888), plugin to PluginErrorDetails("TypeError", "x"),
        kb to V("screen", "search"), jd to arrayListOf("ad_1", "ad_2"), ng("config v7") to ok, failed to Exception("timeout"),
        core to context, core.q to context)

    /** Runs these task types on their targets and arguments. */
    fun run(vararg types: Int) = dispatch(*types.flatMap { listOf(it, tasks[it].first, tasks[it].second) }.toTypedArray())
}

@RunWith(RobolectricTestRunner::class)
class DispatchTaskTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun playbackEventsAreReportedToTheSession() = with(Callers(context)) {
        // Types 1 and 2 are also built through the constructors that take the holder and the event
        // directly. The three reported events must equal the three arguments, in order.
        DispatchTask(0, holder, tasks[0].second).run()
        DispatchTask(holder, tasks[1].second as PlaybackStateEvent).run()
        DispatchTask(holder, tasks[2].second as PlaybackErrorEvent).run()
        assertEquals(tasks.take(3).map { it.second }, reported)
    }

    @Test
    fun analyticsAndAudioEventsReachTheCollectorsListeners() = with(Callers(context)) {
        // The event time is built from the current period, so setting it first lets every event
        // mention period p1.
        player.eventCollector.periodQueue.currentPeriod = "p1"
        run(4, 5)
        // With a null handler this audio event is not recorded; only the events of types 4 and 5
        // are expected.
        dispatch(5, RendererCallback(AudioRenderer(AnalyticsListener(null, PlayerListener(player)))), AudioEvent("dropped", 1))
        assertEquals(listOf("1013 (event kind 11)", "9 (underrun_ms=120)"), events.map { it.substringBefore(", ") })
        assertTrue(events.all { "period p1" in it })
    }

    @Test
    fun workerFollowsItsDelegateAndImageGoesToTheReceiver() = with(Callers(context)) {
        run(3, 9)
        assertEquals("SUCCESS", worker.future.get())
        assertSame(tasks[9].second, image)
    }

    @Test
    fun appMetricaTasksHandOnWhatTheyAreGiven() = with(Callers(context)) {
        run(6, 7, 8, 10, 11, 12, 13, 14)
        // The gaid request appears twice: type 7 sends it directly, and type 8 sends it again
        // through y_2 before the oaid one.
        assertEquals("[[pro.month 2990000], [gaid http://localhost:1/sync, gaid http://localhost:1/sync, oaid http://localhost:1/oaid], " +
            "[TypeError: x], [screen=search], [ad_1, ad_2], config v7, java.lang.Exception: timeout]",
            listOf(billing.reported, sender.sent, plugin.reported, kb.handled, jd.items, ok.result, failed.error).toString())
    }

    @Test
    fun startUpStoresFirstLaunchOnceSubmitsTheStartOnceAndStopsAtAFailingStep() = with(Callers(context)) {
        val broken = y0_2() // no init callback: that step fails
        // The expected k values show that this consent key is read from the default preferences.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("IABTCF_TCString", "CPtc").commit()
        run(15, 15, 16)
        val stored = storage.PreferenceStore.getPreferences(context).getLong("first_app_launch_ms", 0)
        // Two start-ups: the start task once; the init callback and the coroutine ("Init Kt", "... done") each time.
        assertEquals(listOf(true, stored, mapOf("IABTCF_TCString" to "CPtc"), listOf(context), 2, true, 1, 4),
            listOf(stored > 0, core.z, core.k.values, core.n.starts, inits, core.initialized, core.q.sessions, ShadowLog.getLogsForTag("BidMachine").size))
        // The 2 ms sleep means a retaken launch time would differ. z equal to stored after the
        // reset proves the saved first-launch time was reused.
        Thread.sleep(2)
        core.z = 0
        dispatch(15, core, context, 15, broken, context)
        assertEquals(stored, core.z)
        // The broken core has started, but z stays 0, q gets no context and it is not initialized.
        // Its NullPointerException is reported once through ErrorReporter.
        assertEquals(listOf(listOf(context), 0L, null, false), listOf(broken.n.starts, broken.z, broken.q.context, broken.initialized))
        assertTrue(ShadowLog.getLogsForTag("ErrorReporter").single().throwable is NullPointerException)
    }
}
