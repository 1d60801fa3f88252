package cache

import java.io.File
import java.util.Date

/** The cache one request works with: assets are stored in [cacheDir], each beside a file of its metrics. */
class RequestContext(val cacheDir: File)

/**
 * An asset in the cache: its [size] in bytes, [mime] type, how many times it was used (fetched or found),
 * when it was downloaded and last used, and from its download the [ping] (until the response came) and the
 * [downloadTime] (until the last byte was stored), both in nanoseconds.
 */
class CachedAsset(
    val size: Long,
    val mime: String,
    val usageFrequency: Int,
    val createdAt: Date,
    val lastUsedAt: Date,
    val ping: Long,
    val downloadTime: Long,
)
