package utils

object ColorUtils {
    /** Parses "#RRGGBB" or "#AARRGGBB" into an ARGB int (opaque when no alpha is given); null when it can't be read. */
    @JvmStatic
    fun parseColor(color: String?): Int? {
        val hex = color?.trim()?.removePrefix("#") ?: return null
        val value = hex.toLongOrNull(16) ?: return null
        return when (hex.length) {
            6 -> (value or 0xFF000000L).toInt()
            8 -> value.toInt()
            else -> null
        }
    }
}
