package utils

import java.net.URI

object ParamsUtils {
    /** Copies the entries of [source] with a value into [target]. */
    @JvmStatic
    fun <K, V : Any> putAll(target: MutableMap<K, in V>, source: Map<out K, V?>?) {
        source?.forEach { (key, value) -> if (value != null) target[key] = value }
    }

    /** True for an absolute http(s) URL with a host. */
    @JvmStatic
    fun isValidUrl(url: String): Boolean = try {
        val uri = URI(url)
        (uri.scheme.equals("http", true) || uri.scheme.equals("https", true)) && !uri.host.isNullOrEmpty()
    } catch (e: Exception) {
        false
    }
}
