package events

import adparams.AdEventType
import adparams.AdTaskParams

/** An event of a phase: its type, the view it comes from and the tasks it runs. */
data class AdEventParams(val type: AdEventType, val source: String, val tasks: List<AdTaskParams>)
