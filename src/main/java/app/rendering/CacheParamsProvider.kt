package app.rendering

import cache.CachedAsset
import cache.RequestContext
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.Date
import java.util.Properties
import java.util.concurrent.ConcurrentHashMap

/** Gives the cache params of an ad unit from the params [T] it is loaded with. */
interface CacheParamsProvider<T> {
    suspend fun getCacheParams(params: T): Map<String, Any>
}

/** One lock per cached file, so that a URL is downloaded once while other URLs download beside it. */
private val locks = ConcurrentHashMap<String, Any>()

/**
 * Downloads the asset at [url] into the cache of [ctx], or finds it there, and counts one more use of it.
 * Null when the asset can't be had (no http(s) URL, a failed connection or a response other than 2xx).
 */
internal fun fetch(ctx: RequestContext, url: String): CachedAsset? {
    val name = MessageDigest.getInstance("SHA-256").digest(url.toByteArray()).joinToString("") { "%02x".format(it) }
    val file = File(ctx.cacheDir, name)
    val metaFile = File(ctx.cacheDir, "$name.properties")
    val meta = Properties()
    synchronized(locks.computeIfAbsent(file.path) { Any() }) {
        if (file.isFile && metaFile.isFile) {
            metaFile.inputStream().use { meta.load(it) }
        } else {
            val connection = try {
                URL(url).openConnection() as? HttpURLConnection ?: return null
            } catch (e: IOException) {
                return null
            }
            try {
                connection.connectTimeout = 10_000
                connection.readTimeout = 10_000
                val start = System.nanoTime()
                if (connection.responseCode !in 200..299) return null
                val ping = System.nanoTime() - start
                val part = File(ctx.cacheDir, "$name.part")
                connection.inputStream.use { input -> part.outputStream().use { input.copyTo(it) } }
                val downloadTime = System.nanoTime() - start
                if (!part.renameTo(file)) return null
                meta["mime"] = connection.contentType?.substringBefore(';')?.trim() ?: "application/octet-stream"
                meta["created_at"] = System.currentTimeMillis().toString()
                meta["ping"] = ping.toString()
                meta["download_time"] = downloadTime.toString()
                meta["usage"] = "0"
            } catch (e: IOException) {
                return null
            } finally {
                connection.disconnect()
            }
        }
        meta["usage"] = (meta.getProperty("usage").toInt() + 1).toString()
        meta["last_used_at"] = System.currentTimeMillis().toString()
        metaFile.outputStream().use { meta.store(it, url) }
    }
    return CachedAsset(
        file.length(), meta.getProperty("mime"), meta.getProperty("usage").toInt(),
        Date(meta.getProperty("created_at").toLong()), Date(meta.getProperty("last_used_at").toLong()),
        meta.getProperty("ping").toLong(), meta.getProperty("download_time").toLong()
    )
}
