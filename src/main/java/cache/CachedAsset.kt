package cache

import java.util.Date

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
