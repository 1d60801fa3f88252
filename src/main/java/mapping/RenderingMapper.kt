package mapping

import adparams.AdBackgroundParams
import adparams.AdElementParams
import adparams.AdPhaseKey
import adparams.AdSource
import adparams.AdSourceInfo
import adparams.AdSourceParams
import adparams.AdSourceWrapper
import adparams.AdWrapper
import io.bidmachine.protobuf.rendering.Rendering
import logging.ErrorReporter
import registry.PhaseRegistry
import utils.ColorUtils

/** Turns parts of the rendering configuration message into ad params. */
object RenderingMapper {
    /** Null when no background is given. */
    @JvmStatic
    fun toBackgroundParams(background: Rendering.Background): AdBackgroundParams? =
        if (background == Rendering.Background.getDefaultInstance()) {
            null
        } else {
            AdBackgroundParams(ColorUtils.parseColor(background.color), background.imageUrl.ifEmpty { null })
        }

    /** Each animation by the phase key it plays at; animations with an unknown key are reported and left out. */
    @JvmStatic
    fun toAnimations(animations: List<Rendering.Phase.Animation>): Map<AdPhaseKey, Any> {
        val result = LinkedHashMap<AdPhaseKey, Any>()
        animations.forEach { animation ->
            val key = AdPhaseKey.entries.firstOrNull { it.name.equals(animation.key, ignoreCase = true) }
            if (key == null) {
                ErrorReporter.reportUnsupported { "Unsupported animation key: ${animation.key}" }
            } else {
                result[key] = animation.name
            }
        }
        return result
    }

    /**
     * The element's view, URLs and sources (its own, and the one it wraps when it names wrapper sources).
     * Null when it names no view, or a view that [registry] already holds from this configuration.
     */
    @JvmStatic
    fun toAdElementParams(component: Rendering.Phase.Element, registry: PhaseRegistry): AdElementParams? {
        if (component.view.isBlank() || !registry.register(component.view)) {
            ErrorReporter.reportInvalid { "Element without a view of its own: '${component.view}'" }
            return null
        }
        val wrapper = if (component.wrapperSourcesCount > 0) {
            AdWrapper(AdSourceWrapper(AdSource(AdSourceParams(AdSourceInfo(component.wrapperSourcesList.toList())))))
        } else {
            null
        }
        val source = AdSource(AdSourceParams(AdSourceInfo(component.sourcesList.toList())), wrapper)
        return AdElementParams(component.view, component.url.ifEmpty { null }, component.fallbackUrl.ifEmpty { null }, source)
    }
}
