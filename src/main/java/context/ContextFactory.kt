package context

import cache.RequestContext
import config.CacheConfig

object ContextFactory {
    /** A context for one request whose assets go to the cache that [cacheConfig] names (created when missing). */
    @JvmStatic
    fun create(cacheConfig: CacheConfig): RequestContext {
        cacheConfig.directory.mkdirs()
        return RequestContext(cacheConfig.directory)
    }
}
