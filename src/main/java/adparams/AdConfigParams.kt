package adparams

/** A rendering ad unit's parsed configuration: its phases in sequence order and the end card (sequence -1). */
class AdConfigParams(
    val cacheType: CacheType,
    val phaseParams: List<AdPhaseParams>,
    val visibility: VisibilityParams,
    val endCard: AdPhaseParams?,
    val orientation: AdOrientation?,
    val background: AdBackgroundParams?,
    val customParams: Map<String, Any>,
)

/** One phase of the ad: its elements and controls, and the tasks of its events grouped by source and type. */
class AdPhaseParams(
    val sequence: Int,
    val background: AdBackgroundParams?,
    val backgroundColor: Int,
    val elements: ArrayList<AdElementParams>,
    val controls: ArrayList<AdElementParams>,
    val methods: List<AdMethodParams>,
    val events: Map<String, Map<AdEventType, List<AdTaskParams>>>,
    val customParams: Map<String, Any>,
    val animations: Map<AdPhaseKey, Any>,
    val stateGroups: List<String>,
)

/** A background: its colour (ARGB) and image, each null when not given. */
data class AdBackgroundParams(val color: Int?, val imageUrl: String?)

/** When the ad counts as visible: the share of its pixels on screen, and what may be ignored. */
data class VisibilityParams(
    val viewabilityPixelRate: Float,
    val viewabilityIgnoreWindowFocus: Boolean,
    val viewabilityIgnoreOverlap: Boolean,
)

data class AdMethodParams(val name: String)

/** A task an event runs, on the view [target] with [value], for the given state groups. */
data class AdTaskParams(val type: AdTaskType, val target: String, val value: String, val stateGroups: List<String>)
