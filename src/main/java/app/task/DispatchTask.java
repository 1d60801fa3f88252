/*
 * Wraps one deferred action as a Runnable: each instance holds a numeric task type, a target
 * object and an argument, and run() switches on the type, casts both objects to the classes that
 * branch expects, and performs a single call or short sequence. Types 0 to 2 send media metrics
 * events to a playback session. The other branches drive analytics, the ad SDK start-up path, and
 * Sentry integrations such as Spotlight upload, ANR setup, device storage figures, native scope
 * updates and replay tasks. The three fields are final and set once, so nothing is shared between
 * instances and run() can be called again with the same effect. Any type with no case of its own,
 * negatives included, reaches the default branch, which appends a breadcrumb to a file queue.
 */
package app.task;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.metrics.PlaybackErrorEvent;
import android.media.metrics.PlaybackStateEvent;
import android.media.metrics.TrackChangeEvent;
import android.os.Handler;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.view.Choreographer;

import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.work.impl.workers.ConstraintTrackingWorker;

import audio.AnalyticsListener;
import audio.AudioEvent;
import audio.AudioEventTask;
import audio.AudioRenderer;

import bridge.ImageCallback;
import bridge.InitCallback;

import com.google.common.util.concurrent.ListenableFuture;

import concurrency.TaskExecutor;
import concurrency.ThreadPoolTaskExecutor;

import io.appmetrica.analytics.billinginterface.internal.ProductInfo;
import io.appmetrica.analytics.idsync.impl.p_2;
import io.appmetrica.analytics.idsync.internal.model.RequestConfig;
import io.appmetrica.analytics.impl.J0;
import io.appmetrica.analytics.impl.Kb;
import io.appmetrica.analytics.impl.V;
import io.appmetrica.analytics.impl.jd_2;
import io.appmetrica.analytics.impl.mg_2;
import io.appmetrica.analytics.impl.ng;
import io.appmetrica.analytics.impl.xg;
import io.appmetrica.analytics.plugins.PluginErrorDetails;
import io.bidmachine.Debugger;
import io.bidmachine.NetworkRegistry;
import io.bidmachine.SessionManager;
import io.bidmachine.a0_2;
import io.bidmachine.d1_2;
import io.bidmachine.s1_2;
import io.bidmachine.v1_2;
import io.bidmachine.y0_2;
import io.sentry.ILogger;
import io.sentry.SpotlightIntegration;
import io.sentry.android.core.AnrIntegration;
import io.sentry.android.core.SentryAndroidOptions;
import io.sentry.android.core.d0;
import io.sentry.android.core.e0_2;
import io.sentry.android.core.internal.util.r_2;
import io.sentry.android.core.l0;
import io.sentry.android.core.m_2;
import io.sentry.c5;
import io.sentry.f7_2;
import io.sentry.j1_2;
import io.sentry.l4;
import io.sentry.ndk.NativeScope;
import io.sentry.q_2;
import io.sentry.r6_2;
import io.sentry.t5;
import io.sentry.util.n_2;
import io.sentry.w;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPOutputStream;

import launcher.CoroutineLauncher;

import logging.ErrorReporter;

import params.ParamsUtils;

import player.DecoderStats;
import player.PlayerListener;

import renderer.RendererCallback;

import startup.StartupScope;
import startup.StartupTask;

import storage.PreferenceStore;

import tasks.TaskRunner;

/**
 * The type and the two objects are not checked against each other at construction; a mismatched
 * pair shows up only when run() casts them, as a ClassCastException thrown to whoever runs the
 * task.
 */
public final class DispatchTask implements Runnable {
    public final Object argument;
    public final Object target;
    /**
     * Selects the branch in run(): 0 through 28 have their own cases and every other value goes to
     * the default branch.
     */
    public final int taskType;

    /**
     * Type 2 is the branch that passes this error event to the holder's playback session.
     */
    public DispatchTask(PlaybackMetricsHolder holder, PlaybackErrorEvent playbackErrorEvent) {
        this.taskType = 2;
        this.target = holder;
        this.argument = playbackErrorEvent;
    }

    /**
     * Type 1 is the branch that passes this state event to the holder's playback session.
     */
    public DispatchTask(PlaybackMetricsHolder holder, PlaybackStateEvent playbackStateEvent) {
        this.taskType = 1;
        this.target = holder;
        this.argument = playbackStateEvent;
    }

    /**
     * Used for every type without a typed constructor, including 0 for track changes; the caller
     * must pair taskType with the target and argument classes the matching case casts to.
     */
    public DispatchTask(int taskType, Object target, Object argument) {
        this.taskType = taskType;
        this.target = target;
        this.argument = argument;
    }


    @Override
    public final void run() {
        long currentTimeMillis;
        Long totalInternalStorage;
        Long totalExternalStorage;
        switch (this.taskType) {
            case 0:
                PlaybackMetricsHolder playbackMetricsHolder = (PlaybackMetricsHolder) this.target;
                TrackChangeEvent trackChangeEvent = (TrackChangeEvent) this.argument;
                playbackMetricsHolder.playbackSession.reportTrackChangeEvent(trackChangeEvent);
                return;

            case 1:
                ((PlaybackMetricsHolder) this.target).playbackSession.reportPlaybackStateEvent((PlaybackStateEvent) this.argument);

                return;

            case 2:
                ((PlaybackMetricsHolder) this.target).playbackSession.reportPlaybackErrorEvent((PlaybackErrorEvent) this.argument);

                return;

            case 3:
                ConstraintTrackingWorker.b((ConstraintTrackingWorker) this.target, (ListenableFuture) this.argument);

                return;

            case 4:
                AnalyticsListener eventListener = (AnalyticsListener) this.target;
                DecoderStats decoderStats = (DecoderStats) this.argument;
                // The discarded getClass() call dereferences eventListener, so a null listener
                // fails here with a NullPointerException before the lock below is taken.
                eventListener.getClass();
                // Takes the stats lock once so pending updates become visible
                synchronized (decoderStats) {
                }

                PlayerListener playerListener = eventListener.listener;
                PrefetchContinuation prefetchContinuation = playerListener.owner.eventCollector;
                // The event time is built from the collector's current period. The code 1013 and
                // the CacheContinuation(11) payload are passed through as they are.
                prefetchContinuation.sendEvent(prefetchContinuation.createEventTime(prefetchContinuation.periodQueue.currentPeriod), 1013, new CacheContinuation(11));

                return;

            case 5:
                AudioEvent audioEvent = (AudioEvent) this.argument;
                RendererCallback rendererCallback = (RendererCallback) this.target;
                AnalyticsListener analyticsListener = ((AudioRenderer) rendererCallback.renderer).analyticsListener;
                Handler handler = analyticsListener.handler;
                // With no handler the audio event is dropped without any log; with one, delivery
                // happens later on the handler's thread, not inside this run().
                if (handler != null) {
                    handler.post(new AudioEventTask(analyticsListener, audioEvent, 9));
                }

                return;

            case 6:
                io.appmetrica.analytics.billing.impl.j_2.a((io.appmetrica.analytics.billing.impl.j_2) this.target, (ProductInfo) this.argument);

                return;

            case 7:
                p_2.a((p_2) this.target, (RequestConfig) this.argument);

                return;

            case 8:
                p_2.a((io.appmetrica.analytics.idsync.impl.y_2) this.target, (p_2) this.argument);

                return;

            case 9:
                ImageCallback.onImageLoaded((ImageCallback) this.target, (Bitmap) this.argument);

                return;

            case 10:
                J0.a((J0) this.target, (PluginErrorDetails) this.argument);

                return;

            case 11:
                Kb.a((Kb) this.target, (V) this.argument);

                return;

            case 12:
                jd_2.a((jd_2) this.target, (ArrayList) this.argument);

                return;

            case 13:
                mg_2.a((ng) this.target, (xg) this.argument);

                return;

            case 14:
                // Unlike case 13, the target here is cast to xg and the argument is a Throwable,
                // so callers must build this type with that order.
                ng.b((xg) this.target, (Throwable) this.argument);

                return;

            case 15:
                Context context = (Context) this.argument;
                y0_2 bidMachineImpl = (y0_2) this.target;
                // The whole start-up sequence sits in one try. A throw at any step is reported and
                // every later step is skipped, so the order below decides what has already run
                // when something fails.
                try {
                    Debugger.setup(context);
                    s1_2 prefsWatcher = bidMachineImpl.k;
                    prefsWatcher.getClass();
                    SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                    // The listener is registered first. Each key in s1_2.i is then passed through
                    // prefsWatcher.a once, so current values apply now instead of waiting for the
                    // next change.
                    defaultSharedPreferences.registerOnSharedPreferenceChangeListener(prefsWatcher.a);
                    for (String key : s1_2.i) {
                        prefsWatcher.a(defaultSharedPreferences, key);
                    }

                    io.bidmachine.b0 starter = bidMachineImpl.n;
                    // compareAndSet lets only the first run on this starter schedule the start
                    // task; every later run sees true and skips it.
                    if (starter.a.compareAndSet(false, true)) {
                        TaskExecutor taskExecutor = d1_2.l();
                        a0_2 startTask = new a0_2(0, context, starter);
                        ThreadPoolTaskExecutor threadPoolExecutor = (ThreadPoolTaskExecutor) taskExecutor;
                        // A failure to submit, such as a rejected execution, is swallowed so the
                        // rest of initialisation still runs; the start task then never runs and
                        // the flag stays true.
                        try {
                            threadPoolExecutor.executor.execute(startTask);
                        } catch (Throwable unused) {
                        }
                    }

                    TaskRunner taskRunner = bidMachineImpl.A;
                    InitCallback initCallback = (InitCallback) taskRunner.callback;
                    // A missing callback throws NullPointerException, which the outer catch
                    // reports, and nothing after this point runs.
                    Objects.requireNonNull(initCallback);
                    taskRunner.enqueue(new v1_2(initCallback, 0));
                    // z is filled only while it is 0. The stored first-launch value defaults to 0
                    // when absent, so the first launch writes the current time and later launches
                    // read that same stored value back.
                    if (bidMachineImpl.z == 0) {
                        SharedPreferences preferences = PreferenceStore.getPreferences(context);
                        currentTimeMillis = ParamsUtils.getLong(preferences, "first_app_launch_ms", 0L);
                        if (currentTimeMillis == 0) {
                            currentTimeMillis = System.currentTimeMillis();
                            ParamsUtils.putLong(preferences, "first_app_launch_ms", currentTimeMillis);
                        }
                        bidMachineImpl.z = currentTimeMillis;
                    }
                    bidMachineImpl.q.initialize(context);

                    NetworkRegistry.registerCoreNetworks();
                    // Core networks are registered synchronously first; the asynchronous
                    // initialisation is then started with a null second argument.
                    NetworkRegistry.initializeNetworksAsync(context, null);


                    bidMachineImpl.c();
                    bidMachineImpl.A.C();

                    ErrorReporter.log("BidMachine", "Init Kt");
                    // The scope, the two nulls, the StartupTask(2, null) and the final 3 are
                    // handed to the launcher as they are; the launch runs last, after all other
                    // steps succeeded.
                    CoroutineLauncher.launch(StartupScope.scope, null, null, new StartupTask(2, null), 3);
                } catch (Throwable th) {
                    ErrorReporter.report(th);
                }


                return;

            case 16:
                SessionManager.a((SessionManager) this.target, (Context) this.argument);
                return;

            case 17:
                // The timeout comes from the options of the target at the moment this task runs,
                // not when it was built.
                long shutdownTimeoutMillis = ((l4) this.target).getOptions().getShutdownTimeoutMillis();
                ((j1_2) this.argument).i(shutdownTimeoutMillis);

                return;

            case 18:
                c5 envelope = (c5) this.argument;
                SpotlightIntegration spotlightIntegration = (SpotlightIntegration) this.target;
                try {
                    r6_2 options = spotlightIntegration.b;
                    // The IllegalArgumentException is caught by the outer catch below, so a
                    // missing options object is logged as a connection error and nothing is sent.
                    if (options == null) {
                        throw new IllegalArgumentException("SentryOptions are required to send envelopes.");
                    }

                    HttpURLConnection httpURLConnection = SpotlightIntegration.c(options.getSpotlightConnectionUrl() != null ? spotlightIntegration.b.getSpotlightConnectionUrl() : n_2.a ? "http://10.0.2.2:8969/stream" : "http://localhost:8969/stream");
                    // Try-with-resources closes the gzip stream, which writes the gzip trailer,
                    // and then the output stream before the catch and finally blocks run, so the
                    // body is complete before the response code is read.
                    try (OutputStream outputStream = httpURLConnection.getOutputStream();
                            GZIPOutputStream gzipStream = new GZIPOutputStream(outputStream)) {
                        spotlightIntegration.b.getSerializer().b(envelope, gzipStream);
                    } catch (Throwable sendError) {
                        spotlightIntegration.c.b(t5.ERROR, "An exception occurred while submitting the envelope to the Sentry server.", sendError);
                    } finally {
                        // This runs after both a successful write and a failed one. Reading the
                        // response code can itself throw an IOException, which then reaches the
                        // outer catch as a connection error.
                        spotlightIntegration.c.g(t5.DEBUG, "Envelope sent to spotlight: %d", httpURLConnection.getResponseCode());
                        SpotlightIntegration.a(httpURLConnection);
                    }
                } catch (Exception connectionError) {
                    spotlightIntegration.c.b(t5.ERROR, "An exception occurred while creating the connection to spotlight.", connectionError);
                }


                return;

            case 19:
                SentryAndroidOptions sentryAndroidOptions = (SentryAndroidOptions) this.argument;
                AnrIntegration anrIntegration = (AnrIntegration) this.target;
                // The token from d() is closed on both paths. When the body throws, a failure in
                // close is attached as suppressed and the original error is rethrown, as
                // try-with-resources would do. The c flag is read only while the token is held.
                w lockToken = anrIntegration.d.d();
                try {
                    if (!anrIntegration.c) {
                        anrIntegration.a(sentryAndroidOptions);
                    }
                } catch (Throwable error) {
                    try {
                        lockToken.close();
                    } catch (Throwable closeError) {
                        error.addSuppressed(closeError);
                    }
                    throw error;
                }
                lockToken.close();


                return;

            case 20:
                e0_2 lifecycleIntegration = (e0_2) this.target;
                ILogger iLogger = (ILogger) this.argument;
                lifecycleIntegration.c(iLogger);

                return;

            case 21:
                d0 lifecycleObserver = (d0) this.argument;
                ((e0_2) this.target).getClass();
                // A null observer means none was registered, so removal is skipped.
                if (lifecycleObserver != null) {
                    ProcessLifecycleOwner.get().getLifecycle().removeObserver(lifecycleObserver);
                }


                return;

            case 22:
                l0 deviceInfoProvider = (l0) this.target;
                Context appContext = deviceInfoProvider.a;
                File externalFilesDir = appContext.getExternalFilesDir(null);
                io.sentry.protocol.f device = (io.sentry.protocol.f) this.argument;
                r6_2 deviceOptions = deviceInfoProvider.b;
                // When the primary external files directory is null, fields r and s keep whatever
                // values they already had.
                if (externalFilesDir != null) {
                    StatFs statFs = new StatFs(externalFilesDir.getPath());
                    Long unusedInternalStorage = null;
                    try {
                        // Total bytes are the block size times the block count; for example,
                        // 4096-byte blocks times 1,000,000 blocks gives 4,096,000,000. A failure
                        // logs and stores null.
                        totalInternalStorage = statFs.getBlockSizeLong() * statFs.getBlockCountLong();
                    } catch (Throwable t) {
                        deviceOptions.getLogger().b(t5.ERROR, "Error getting total internal storage amount.", t);
                        totalInternalStorage = null;
                    }
                    device.r = totalInternalStorage;

                    try {
                        // Unused bytes are the block size times the available blocks; if this
                        // throws, the value stays null and null is stored.
                        unusedInternalStorage = statFs.getBlockSizeLong() * statFs.getAvailableBlocksLong();
                    } catch (Throwable t) {
                        deviceOptions.getLogger().b(t5.ERROR, "Error getting unused internal storage amount.", t);
                    }
                    device.s = unusedInternalStorage;
                }
                StatFs externalStatFs = null;
                try {
                    File[] externalFilesDirs = appContext.getExternalFilesDirs(null);
                    File file = null;
                    if (externalFilesDirs != null) {
                        String absolutePath = externalFilesDir != null ? externalFilesDir.getAbsolutePath() : null;
                        // Picks the first directory that is not inside the primary external files directory
                        for (File candidate : externalFilesDirs) {
                            // Null entries are skipped, as is any path that contains the primary
                            // path. If the primary path is null or empty, only nulls are skipped.
                            // For example, with primary "/a/files", "/a/files" is skipped and
                            // "/b/files" is chosen.
                            if (candidate == null || (absolutePath != null && !absolutePath.isEmpty() && candidate.getAbsolutePath().contains(absolutePath))) {
                            } else {
                                file = candidate;
                                break;
                            }
                        }
                    } else {
                        deviceOptions.getLogger().g(t5.INFO, "Not possible to read getExternalFilesDirs");
                    }
                    // Without a qualifying directory, externalStatFs stays null and fields t and u
                    // are left unchanged.
                    if (file != null) {
                        externalStatFs = new StatFs(file.getPath());
                    }
                } catch (Throwable t) {
                    // Any failure while listing or opening the directories is logged at INFO only
                    // and treated the same as having no secondary storage.
                    deviceOptions.getLogger().g(t5.INFO, "Not possible to read external files directory");
                }
                if (externalStatFs != null) {
                    Long unusedExternalStorage = null;
                    try {
                        // The total uses the same block size times block count formula as the
                        // internal figure, with null on failure.
                        totalExternalStorage = externalStatFs.getBlockSizeLong() * externalStatFs.getBlockCountLong();
                    } catch (Throwable t) {
                        deviceOptions.getLogger().b(t5.ERROR, "Error getting total external storage amount.", t);
                        totalExternalStorage = null;
                    }
                    device.t = totalExternalStorage;

                    try {
                        // The unused amount uses block size times available blocks and stays null
                        // if the call throws.
                        unusedExternalStorage = externalStatFs.getBlockSizeLong() * externalStatFs.getAvailableBlocksLong();
                    } catch (Throwable t) {
                        deviceOptions.getLogger().b(t5.ERROR, "Error getting unused external storage amount.", t);
                    }
                    device.u = unusedExternalStorage;
                }

                return;

            case 23:
                r_2 frameMetricsCollector = (r_2) this.target;
                frameMetricsCollector.getClass();
                try {
                    // Choreographer.getInstance needs a Looper on the calling thread. If it
                    // throws, the error is logged through the argument and k keeps its earlier
                    // value.
                    frameMetricsCollector.k = Choreographer.getInstance();
                } catch (Throwable t) {
                    ((m_2) this.argument).b(t5.ERROR, "Error retrieving Choreographer instance. Slow and frozen frames will not be reported.", t);
                }

                return;

            case 24:
                io.sentry.android.ndk.b_2 ndkScopeObserver = (io.sentry.android.ndk.b_2) this.target;
                r6_2 ndkOptions = ndkScopeObserver.a;
                io.sentry.h_2 breadcrumb = (io.sentry.h_2) this.argument;
                t5 breadcrumbLevel = breadcrumb.j;
                // The level name is lowercased with Locale.ROOT, so ERROR becomes "error" on every
                // device locale; a null level passes null.
                String level = breadcrumbLevel != null ? breadcrumbLevel.name().toLowerCase(Locale.ROOT) : null;
                String timestamp = q_2.e(breadcrumb.c());
                String data = null;
                try {
                    ConcurrentHashMap dataMap = breadcrumb.g;
                    // Data is serialised only when the map has entries; an empty map, or a
                    // serialisation failure that is logged, leaves data null.
                    if (!dataMap.isEmpty()) {
                        data = ndkOptions.getSerializer().a(dataMap);
                    }
                } catch (Throwable t) {
                    ndkOptions.getLogger().f(t5.ERROR, t, "Breadcrumb data is not serializable.");
                }
                String message = breadcrumb.e;
                String category = breadcrumb.h;
                String type = breadcrumb.f;
                ndkScopeObserver.b.getClass();
                // Each of the six strings may be null here; they are passed to the native layer
                // unchanged.
                NativeScope.nativeAddBreadcrumb(level, message, category, type, timestamp, data);

                return;

            case 25:
                io.sentry.android.ndk.b_2 traceObserver = (io.sentry.android.ndk.b_2) this.target;
                f7_2 spanContext = (f7_2) this.argument;
                traceObserver.getClass();
                // Both ids are sent as their toString() forms.
                String traceId = spanContext.b.toString();
                String spanId = spanContext.c.toString();
                traceObserver.b.getClass();
                NativeScope.nativeSetTrace(traceId, spanId);

                return;

            case 26:
                // j(-1) on the argument runs only if io.sentry.util.c.a returns normally; a throw
                // from a skips it and propagates out of run().
                io.sentry.util.c.a((File) this.target);
                ((io.sentry.android.replay.capture.f) this.argument).j(-1);

                return;

            case 27:
                io.sentry.android.core.internal.modules.a_2 finalizeTask = (io.sentry.android.core.internal.modules.a_2) this.target;
                try {
                    // A failure is logged under a fixed task name and not rethrown, so the thread
                    // running this task never sees it.
                    finalizeTask.run();
                } catch (Throwable t) {
                    ((r6_2) this.argument).getLogger().b(t5.ERROR, "Failed to execute task ReplayIntegration.finalize_previous_replay", t);
                }

                return;

            case 28:
                Runnable runnable = (Runnable) this.target;
                try {
                    runnable.run();
                } catch (Throwable t) {
                    io.sentry.android.replay.util.c replayExecutor = (io.sentry.android.replay.util.c) this.argument;
                    StringBuilder sb = new StringBuilder("Failed to execute task ");
                    // The name stays empty unless the runnable is a d_2, so for other runnables
                    // the logged message is "Failed to execute task " with nothing after it.
                    String taskName = "";
                    if (runnable instanceof io.sentry.android.replay.util.d_2) {
                        taskName = ((io.sentry.android.replay.util.d_2) runnable).b;
                    }
                    sb.append(taskName);
                    replayExecutor.c.getLogger().b(t5.ERROR, sb.toString(), t);
                }

                return;

            default:
                // Reached by every taskType above 28 and by negative ones. Only IOException from
                // the queue is caught and logged; any other exception propagates out of run().
                io.sentry.h_2 queuedBreadcrumb = (io.sentry.h_2) this.argument;
                io.sentry.cache.h_2 breadcrumbCache = (io.sentry.cache.h_2) this.target;
                breadcrumbCache.getClass();
                try {
                    ((io.sentry.cache.tape.d_2) breadcrumbCache.b.a()).e(queuedBreadcrumb);
                } catch (IOException e) {
                    breadcrumbCache.a.getLogger().b(t5.ERROR, "Failed to add breadcrumb to file queue", e);
                }


        }
    }
}
