package config

import java.io.File

/** Where prefetched assets are kept: a directory that lasts across requests, e.g. in the app's cache dir. */
data class CacheConfig(val directory: File)

/** Settings of the rendering ad units. */
data class RenderingConfig(val cacheConfig: CacheConfig)
