package cache

import java.io.File

/** The cache one request works with: assets are stored in [cacheDir], each beside a file of its metrics. */
class RequestContext(val cacheDir: File)
