package mediation

/** The params the SDK hands to a mediated ad unit, by name. */
class UnifiedMediationParams(private val params: Map<String, Any?>) {
    val paramsReader: ParamsReader = ParamsReader

    /** The value named [name], or [default] when there is none. */
    fun getParam(name: String, default: Any?): Any? = params[name] ?: default

    /** Reads param values that may come as numbers, booleans or strings. */
    object ParamsReader {
        /** A number, or a string holding one, as a float; null otherwise. */
        fun readFloat(value: Any?): Float? = when (value) {
            is Number -> value.toFloat()
            is String -> value.trim().toFloatOrNull()
            else -> null
        }

        /** A boolean, or "true"/"false" in any case; [default] when there is no value, null when it can't be read. */
        fun readBoolean(value: Any?, default: Boolean): Boolean? = when (value) {
            null -> default
            is Boolean -> value
            is String -> value.trim().lowercase().toBooleanStrictOrNull()
            else -> null
        }
    }
}
