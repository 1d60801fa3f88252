/*
 * Turns a mediation request's "rendering_configuration" protobuf into an AdConfigParams, then into
 * a cache report stored under "adaptive_resources_cache". getCacheParams delegates to
 * parseRenderingParams, which maps orientation, cache type, phases, elements, events and tasks,
 * and then calls buildCacheMap. buildCacheMap walks the end card first and then the ordered
 * phases, passing through collectPhases, getPhases and getCacheEntries. For each element,
 * prefetchAssets gathers distinct URLs and fetches them concurrently on one lazily created IO
 * scope that every call shares. Each fetched asset becomes one metrics map, and a null constructor
 * Config makes the report empty.
 */
package app.rendering

import adparams.AdConfigParams
import adparams.AdElementParams
import adparams.AdEventType
import adparams.AdMethodParams
import adparams.AdOrientation
import adparams.AdPhaseKey
import adparams.AdPhaseParams
import adparams.AdSourceInfo
import adparams.AdSourceWrapper
import adparams.AdTaskParams
import adparams.AdTaskType
import adparams.CacheType
import adparams.VisibilityParams
import android.graphics.Color
import cache.CachedAsset
import cache.RequestContext
import config.RenderingConfig as Config
import context.ContextFactory
import events.AdEventParams
import io.bidmachine.protobuf.rendering.Rendering
import io.bidmachine.protobuf.rendering.Rendering.Phase.Event.EventName
import io.bidmachine.protobuf.rendering.Rendering.Phase.Event.Task.TaskName
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import logging.ErrorReporter
import mapping.RenderingMapper
import mediation.UnifiedMediationParams
import registry.PhaseRegistry
import time.TimeUtils
import utils.ColorUtils
import utils.DispatcherHolder
import utils.ParamsUtils
import java.util.EnumMap
import java.util.LinkedList

/**
 * Cache params for rendering based ad units
 **/
internal class RenderingCacheParamsProvider(
    private val params: Config?,
) : CacheParamsProvider<UnifiedMediationParams> {

    /**
     * Resolved once per provider instance, so every prefetch from this instance runs on the same
     * dispatcher.
     */
    private val ioDispatcher: CoroutineDispatcher = DispatcherHolder.io()
    /**
     * Built on first use and reused afterwards. The SupervisorJob keeps one failed fetch from
     * cancelling sibling fetches or the scope itself, although awaitAll still rethrows that
     * failure to the caller.
     */
    private val scope: Lazy<CoroutineScope> = lazy {
        CoroutineScope(ioDispatcher + SupervisorJob())
    }

    /**
     * The parameter shadows the constructor property, so this.params is the Config. With a null
     * Config the result is an empty map. The key is added only when at least one asset entry
     * exists, so a config whose elements fetch nothing also returns an empty map.
     */
    suspend fun buildCacheMap(params: AdConfigParams): Map<String, Any> {
        val result: MutableMap<String, Any> = mutableMapOf()

        // A single RequestContext is created per build from the Config's cacheConfig and shared by
        // every fetch in that build.
        val phases = this.params?.let { collectPhases(params, ContextFactory.create(it.cacheConfig)) }
        if (!phases.isNullOrEmpty()) {
            result["adaptive_resources_cache"] = phases
        }

        return result
    }

    /**
     * End-card entries come first, then regular phases in list order, which parseRenderingParams
     * has already sorted by sequence. Phases are processed one after another; only the assets
     * within a single element are fetched concurrently.
     */
    suspend fun collectPhases(params: AdConfigParams, ctx: RequestContext): List<Map<String, Any?>> {
        val phases: MutableList<Map<String, Any?>> = mutableListOf()

        params.endCard?.let {
            phases.addAll(getPhases(it, ctx))
        }

        params.phaseParams.forEach {
            phases.addAll(getPhases(it, ctx))
        }

        return phases
    }

    /**
     * Element entries precede control entries, and both are tagged with the phase's sequence,
     * which is -1 for the end card.
     */
    suspend fun getPhases(data: AdPhaseParams, ctx: RequestContext): List<Map<String, Any?>> {
        val result = mutableListOf<Map<String, Any?>>()

        result.addAll(getCacheEntries(data.elements, data.sequence, ctx))
        result.addAll(getCacheEntries(data.controls, data.sequence, ctx))

        return result
    }

    /**
     * Produces one map per fetched asset, not one per element. An element with three fetched
     * assets yields three entries, and one whose fetches all return null yields none. ping and
     * downloadTime pass through TimeUtils.toMillis, while the two timestamps use their time
     * property directly.
     */
    suspend fun getCacheEntries(data: ArrayList<AdElementParams>, sequence: Int, ctx: RequestContext): List<Map<String, Any?>> {
        val result = mutableListOf<Map<String, Any?>>()
        data.forEach { e ->
            prefetchAssets(e, ctx).forEach { cache ->
                val metrics = mapOf(
                    "size" to cache.size,
                    "mime" to cache.mime,
                    "asset_usage_frequency" to cache.usageFrequency,
                    "created_at" to cache.createdAt.time,
                    "last_used_at" to cache.lastUsedAt.time,
                    "ping" to TimeUtils.toMillis(cache.ping),
                    "download_time" to TimeUtils.toMillis(cache.downloadTime)
                )

                // Each entry has the shape {view: element view, phase: sequence, cache: metrics},
                // so assets can be traced back to their element and phase.
                result.add(
                    mapOf(
                        "view" to e.view,
                        "phase" to sequence,
                        "cache" to metrics
                    )
                )
            }
        }

        return result
    }

    /**
     * Any exception during parsing or prefetching, including a fetch failure rethrown by awaitAll,
     * yields an empty map instead of propagating. Cancellation of the caller is rethrown.
     */
    suspend fun parseRenderingParams(params: UnifiedMediationParams): Map<String, Any> = try {
        // A missing parameter, or any value that is not a Rendering message, returns an empty map
        // without reporting an error.
        val renderingConfig = params.getParam("rendering_configuration", null)
        if (renderingConfig !is Rendering) {
            emptyMap()
        } else {
            // The viewability threshold defaults to 0.5 when it is absent or unreadable as a
            // float. Both ignore flags default to false at both the lookup and the read.
            val viewabilityPixelRate = params.getParam("viewability_pixel_threshold", null)
            val visibilityParams = VisibilityParams(
                viewabilityPixelRate = params.paramsReader.readFloat(viewabilityPixelRate) ?: 0.5f,
                viewabilityIgnoreWindowFocus = params.paramsReader.readBoolean(
                    params.getParam(
                        "viewability_ignore_window_focus", false
                    ), false
                ) ?: false,
                viewabilityIgnoreOverlap = params.paramsReader.readBoolean(
                    params.getParam("viewability_ignore_overlap", false), false
                ) ?: false
            )

            // One registry is shared by every phase and by both the ads and controls lists, and it
            // is passed to each element mapping.
            val phaseRegistry = PhaseRegistry()
            // Keeps phases in insertion order, which is the sorted sequence order with the end
            // card excluded.
            val phaseParams = LinkedList<AdPhaseParams>()
            val customParams: MutableMap<String, Any> = HashMap()
            // Both null and ORIENTATION_SYSTEM mean no forced orientation. Invalid or unrecognized
            // values are reported as invalid, any other constant is reported as unsupported, and
            // all of these cases yield null.
            val orientation = when (renderingConfig.orientation) {
                null -> null
                Rendering.Orientation.ORIENTATION_SYSTEM -> null
                Rendering.Orientation.ORIENTATION_PORTRAIT -> AdOrientation.Portrait
                Rendering.Orientation.ORIENTATION_LANDSCAPE -> AdOrientation.Landscape
                Rendering.Orientation.ORIENTATION_INVALID,
                Rendering.Orientation.UNRECOGNIZED -> {
                    ErrorReporter.reportInvalid { "Invalid orientation: ${renderingConfig.orientation}" }
                    null
                }
                else -> {
                    ErrorReporter.reportUnsupported { "Unsupported orientation: ${renderingConfig.orientation}" }
                    null
                }
            }
            // This is the config-wide background; each phase maps its own background separately
            // below.
            val backgroundParams = RenderingMapper.toBackgroundParams(renderingConfig.background)
            ParamsUtils.putAll(customParams, renderingConfig.customParamsMap)
            // Any value that cannot be mapped becomes null here and later defaults to FullLoad
            // when AdConfigParams is built.
            val cacheType = when (renderingConfig.cacheType) {
                null -> null
                Rendering.CacheType.CACHE_TYPE_FULL_LOAD -> CacheType.FullLoad
                Rendering.CacheType.CACHE_TYPE_PARTIAL_LOAD -> CacheType.PartialLoad
                Rendering.CacheType.CACHE_TYPE_STREAM_LOAD -> CacheType.StreamLoad
                Rendering.CacheType.CACHE_TYPE_INVALID,
                Rendering.CacheType.UNRECOGNIZED -> {
                    ErrorReporter.reportInvalid { "Invalid cache type: ${renderingConfig.cacheType}" }
                    null
                }
                else -> {
                    ErrorReporter.reportUnsupported { "Unsupported cache type: ${renderingConfig.cacheType}" }
                    null
                }
            }

            // The protobuf list is copied so it can be sorted. sortBy is stable, so sequences 2,
            // -1, 0 become -1, 0, 2, and phases that share a sequence keep their protobuf order.
            val phases = renderingConfig.phasesList.toMutableList()
            if (phases.size > 1) {
                phases.sortBy { c -> c.sequence }
            }

            var endCard: AdPhaseParams? = null
            phases.forEach { p ->
                val phase = if (p != null && p != Rendering.Phase.getDefaultInstance()) {
                    val elements = ArrayList<AdElementParams>()
                    val controls = ArrayList<AdElementParams>()
                    val methods = ArrayList<AdMethodParams>()
                    val events = HashMap<String, MutableMap<AdEventType, MutableList<AdTaskParams>>>()
                    val phaseCustomParams: MutableMap<String, Any> = HashMap()
                    val animations = EnumMap<AdPhaseKey, Any>(AdPhaseKey::class.java)
                    val stateGroups = ArrayList<String>()
                    val phaseBackground = RenderingMapper.toBackgroundParams(p.background)
                    ParamsUtils.putAll(animations, RenderingMapper.toAnimations(p.animationsList).toMutableMap())
                    stateGroups.clear()
                    stateGroups.addAll(p.stateGroupsList.toMutableList())
                    ParamsUtils.putAll(phaseCustomParams, p.customParamsMap)
                    // Falls back to opaque black
                    val backgroundColor = ColorUtils.parseColor(p.backgroundColor) ?: Color.BLACK

                    // Components that the mapper turns into null are dropped without a report, so
                    // the elements list can be shorter than adsList.
                    p.adsList.forEach { component ->
                        RenderingMapper.toAdElementParams(component, phaseRegistry)?.let { elements.add(it) }
                    }
                    p.controlsList.forEach { component ->
                        RenderingMapper.toAdElementParams(component, phaseRegistry)?.let { controls.add(it) }
                    }

                    // Each event becomes an AdEventParams only when it is non-default, its name
                    // maps to a type and at least one task survives mapping.
                    p.eventsList.forEach { event ->
                        val eventParams = if (event != null && event != Rendering.Phase.Event.getDefaultInstance()) {
                            // There is no dedicated branch for invalid or unrecognized names here,
                            // so those values fall into else and are reported as unsupported.
                            val type = when (event.name) {
                                null -> null
                                EventName.EVENT_NAME_ON_IMPRESSION -> AdEventType.OnImpression
                                EventName.EVENT_NAME_ON_CLICK -> AdEventType.OnClick
                                EventName.EVENT_NAME_ON_PROGRESS -> AdEventType.OnProgress
                                EventName.EVENT_NAME_ON_NAVIGATE -> AdEventType.OnNavigate
                                EventName.EVENT_NAME_ON_MUTE -> AdEventType.OnMute
                                EventName.EVENT_NAME_ON_UNMUTE -> AdEventType.OnUnMute
                                EventName.EVENT_NAME_ON_PAUSE -> AdEventType.OnPause
                                EventName.EVENT_NAME_ON_RESUME -> AdEventType.OnResume
                                EventName.EVENT_NAME_ON_SKIP -> AdEventType.OnSkip
                                EventName.EVENT_NAME_ON_CLOSE -> AdEventType.OnClose
                                EventName.EVENT_NAME_ON_START -> AdEventType.OnStart
                                EventName.EVENT_NAME_ON_FIRST_QUARTILE -> AdEventType.OnFirstQuartile
                                EventName.EVENT_NAME_ON_MIDPOINT -> AdEventType.OnMidpoint
                                EventName.EVENT_NAME_ON_THIRD_QUARTILE -> AdEventType.OnThirdQuartile
                                EventName.EVENT_NAME_ON_COMPLETE -> AdEventType.OnComplete
                                EventName.EVENT_NAME_ON_USE_CUSTOM_CLOSE -> AdEventType.OnUseCustomClose
                                EventName.EVENT_NAME_ON_SCHEDULED -> AdEventType.OnScheduled
                                EventName.EVENT_NAME_ON_EXPAND -> AdEventType.OnExpand
                                EventName.EVENT_NAME_ON_COLLAPSE -> AdEventType.OnCollapse
                                else -> {
                                    ErrorReporter.reportUnsupported { "Unsupported event name: ${event.name}" }
                                    null
                                }
                            }
                            if (type != null) {
                                // mapNotNull keeps task order and drops default-instance tasks as
                                // well as tasks whose name has no mapping.
                                val tasks = event.tasksList.mapNotNull { task ->
                                    if (task != null && task != Rendering.Phase.Event.Task.getDefaultInstance()) {
                                        val taskType = when (task.name) {
                                            null -> null
                                            TaskName.TASK_NAME_START -> AdTaskType.Start
                                            TaskName.TASK_NAME_MUTE -> AdTaskType.Mute
                                            TaskName.TASK_NAME_UNMUTE -> AdTaskType.UnMute
                                            TaskName.TASK_NAME_TRACK -> AdTaskType.Track
                                            TaskName.TASK_NAME_CLOSE -> AdTaskType.Close
                                            TaskName.TASK_NAME_SKIP -> AdTaskType.Skip
                                            TaskName.TASK_NAME_OPEN -> AdTaskType.Open
                                            TaskName.TASK_NAME_SHOW -> AdTaskType.Show
                                            TaskName.TASK_NAME_HIDE -> AdTaskType.Hide
                                            TaskName.TASK_NAME_PROGRESS -> AdTaskType.Progress
                                            TaskName.TASK_NAME_SCHEDULE -> AdTaskType.Schedule
                                            TaskName.TASK_NAME_LOCK_VISIBILITY -> AdTaskType.LockVisibility
                                            TaskName.TASK_NAME_UNLOCK_VISIBILITY -> AdTaskType.UnlockVisibility
                                            TaskName.TASK_NAME_NOTIFY_OPEN -> AdTaskType.NotifyOpen
                                            TaskName.TASK_NAME_SIMULATE_CLICK -> AdTaskType.SimulateClick
                                            TaskName.TASK_NAME_PRIVACY_SHEET -> AdTaskType.OpenPrivacySheet
                                            TaskName.TASK_NAME_REPEAT -> AdTaskType.Repeat
                                            TaskName.TASK_NAME_TOGGLE_STATE_GROUPS -> AdTaskType.ToggleStateGroups
                                            TaskName.TASK_NAME_EXPAND -> AdTaskType.Expand
                                            TaskName.TASK_NAME_COLLAPSE -> AdTaskType.Collapse
                                            else -> {
                                                ErrorReporter.reportUnsupported { "Unsupported task name: ${task.name}" }
                                                null
                                            }
                                        }
                                        // The task copies its state groups into a new list
                                        // alongside its target and value.
                                        if (taskType != null) {
                                            AdTaskParams(taskType, task.target, task.value, task.stateGroupsList.toList())
                                        } else {
                                            null
                                        }
                                    } else {
                                        null
                                    }
                                }
                                // An event whose tasks all dropped out is still built here, but
                                // the emptiness check below keeps it out of the map.
                                AdEventParams(type, event.source, tasks)
                            } else {
                                null
                            }
                        } else {
                            null
                        }

                        // Tasks are grouped by event source and then by event type
                        if (eventParams != null && eventParams.tasks.isNotEmpty()) {
                            // Events with the same source and type concatenate their tasks in
                            // event order. For example, two "video" OnClick events with tasks
                            // [Track] and [Open] give events["video"][OnClick] = [Track, Open].
                            events.getOrPut(eventParams.source) { EnumMap(AdEventType::class.java) }
                                .getOrPut(eventParams.type) { ArrayList() }
                                .addAll(eventParams.tasks)
                        }
                    }

                    // Each method carries only its name.
                    p.methodsList.forEach { component ->
                        methods.add(AdMethodParams(component.name))
                    }

                    // Arguments are positional, so their order must match the AdPhaseParams
                    // constructor.
                    AdPhaseParams(
                        p.sequence,
                        phaseBackground,
                        backgroundColor,
                        elements,
                        controls,
                        methods,
                        events,
                        phaseCustomParams,
                        animations,
                        stateGroups
                    )
                } else {
                    null
                }

                // Default or null phases produce null here and are ignored. If several phases have
                // sequence -1, the last one after sorting becomes the end card and the others are
                // discarded.
                phase?.also { data ->
                    // A phase with sequence -1 is the end card
                    if (p.sequence == -1) {
                        endCard = data
                    } else {
                        phaseParams.add(data)
                    }
                }
            }

            // The end card is passed separately from phaseParams, which is why collectPhases reads
            // it first.
            val config = AdConfigParams(
                cacheType = cacheType ?: CacheType.FullLoad,
                phaseParams = phaseParams,
                visibility = visibilityParams,
                endCard = endCard,
                orientation = orientation,
                background = backgroundParams,
                customParams = customParams,
            )

            // The cache map is built from this config, and it is empty when the constructor Config
            // is null.
            buildCacheMap(config)
        }
    } catch (e: CancellationException) {
        // Rethrown first so that the generic Exception handler below does not swallow coroutine
        // cancellation.
        throw e
    } catch (e: Exception) {
        emptyMap()
    }

    /**
     * The set removes duplicates across every source, so identical url and fallbackUrl values are
     * fetched once. The default mutable set keeps first-insertion order: main sources, then url,
     * then fallback url, then wrapper sources.
     */
    suspend fun prefetchAssets(e: AdElementParams, ctx: RequestContext): List<CachedAsset> {
        val assets: MutableSet<String> = mutableSetOf()

        // Main URL sources
        e.config?.info?.let {
            // Only AdSourceInfo contributes URLs, and these URLs are added without the isValidUrl
            // check that the url and fallback url fields go through.
            if (it is AdSourceInfo) {
                assets.addAll(it.urls)
            }
        }

        // Url param
        e.url?.let {
            if (ParamsUtils.isValidUrl(it)) {
                assets.add(it)
            }
        }

        // Fallback url param
        e.fallbackUrl?.let {
            if (ParamsUtils.isValidUrl(it)) {
                assets.add(it)
            }
        }

        // Wrapper sources
        e.source.wrapper?.content?.let { content ->
            if (content is AdSourceWrapper) {
                // A wrapper contributes the URLs of its nested source's info, read through that
                // source's paramsReader.
                content.source.paramsReader.info.let {
                    if (it is AdSourceInfo) {
                        assets.addAll(it.urls)
                    }
                }
            }
        }

        // Starts one async fetch per distinct URL on the shared scope. awaitAll returns the
        // results in URL order or rethrows the first failure, and null results are then filtered
        // out.
        return assets.toList().map {
            scope.value.async {
                fetch(ctx, it)
            }
        }.awaitAll().filterNotNull()
    }

    /**
     * Entry point of CacheParamsProvider; the whole parse, fetch and report path runs inside
     * parseRenderingParams.
     */
    override suspend fun getCacheParams(params: UnifiedMediationParams): Map<String, Any> =
        parseRenderingParams(params)
}
