package adparams

/** The asset URLs a source names. */
class AdSourceInfo(val urls: List<String>)

/** A source's params; [info] is an [AdSourceInfo] when the source names assets. */
class AdSourceParams(val info: Any?)

/** A wrapper's content, an [AdSourceWrapper] when it wraps another source. */
class AdWrapper(val content: Any?)

/** The source an [AdWrapper] wraps. */
class AdSourceWrapper(val source: AdSource)

/** An element's source: its params, and its wrapper when it wraps another source. */
class AdSource(val paramsReader: AdSourceParams, val wrapper: AdWrapper? = null)

/** An ad element or control: the view it fills, the URLs it names, and its source ([config] is the source's params). */
class AdElementParams(
    val view: String,
    val url: String?,
    val fallbackUrl: String?,
    val source: AdSource,
    val config: AdSourceParams? = source.paramsReader,
)
