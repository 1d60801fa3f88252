/*
 * Checks how RenderingCacheParamsProvider prefetches the assets that a rendering configuration
 * names and what cache metrics it reports. A local HTTP server counts requests per path. It
 * answers /missing with 404 and any other path with that path as a PNG body, so sizes and fetch
 * counts can be checked exactly. Each test builds a Rendering message with the helpers, passes it
 * under rendering_configuration and reads the list under adaptive_resources_cache.
 */
package app.rendering

import com.sun.net.httpserver.HttpServer
import config.CacheConfig
import config.RenderingConfig
import io.bidmachine.protobuf.rendering.Rendering
import io.bidmachine.protobuf.rendering.Rendering.Phase.Element
import java.net.InetSocketAddress
import java.nio.file.Files
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.runBlocking
import mediation.UnifiedMediationParams
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RenderingCacheParamsProviderTest {
    /**
     * Counts requests per path, so a test can prove that an asset was downloaded once. The
     * server's handler threads update it, hence the concurrent map.
     */
    private val hits = ConcurrentHashMap<String, AtomicInteger>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            val path = ex.requestURI.path
            hits.computeIfAbsent(path) { AtomicInteger() }.incrementAndGet()
            if (path == "/missing") {
                ex.sendResponseHeaders(404, -1)
            } else {
                ex.responseHeaders.add("Content-Type", "image/png")
                // The body is the path itself, so its length is the size the provider reports:
                // "/a.png" gives 6 bytes.
                ex.sendResponseHeaders(200, path.length.toLong())
                ex.responseBody.write(path.toByteArray())
            }
            ex.close()
        }
        start()
    }
    /**
     * JUnit makes a new instance for each test, so each test gets an empty temp cache, and an
     * asset cached by one test can't serve another.
     */
    private val provider = RenderingCacheParamsProvider(RenderingConfig(CacheConfig(Files.createTempDirectory("cache").toFile())))

    @After
    fun stop() = server.stop(0)

    private fun url(path: String) = "http://127.0.0.1:${server.address.port}/$path"

    private fun element(view: String, url: String) = Element.newBuilder().setView(view).setUrl(url)

    private fun phase(sequence: Int, vararg ads: Element.Builder) =
        Rendering.Phase.newBuilder().setSequence(sequence).apply { ads.forEach { addAds(it) } }

    /**
     * runBlocking waits on the test thread until getCacheParams has returned. A provider can be
     * passed in to test one built without a config.
     */
    private fun params(rendering: Any?, provider: RenderingCacheParamsProvider = this.provider) = runBlocking {
        provider.getCacheParams(UnifiedMediationParams(mapOf("rendering_configuration" to rendering)))
    }

    @Suppress("UNCHECKED_CAST")
    private fun entries(rendering: Any?) = params(rendering)["adaptive_resources_cache"] as List<Map<String, Any?>>

    @Test
    fun prefetchesAnElementsAssetAndReturnsItsCacheMetrics() {
        val rendering = Rendering.newBuilder().addPhases(phase(0, element("image", url("a.png")))).build()
        val first = entries(rendering).single()
        assertEquals("image", first["view"])
        assertEquals(0, first["phase"])
        val cache = first["cache"] as Map<*, *>
        assertEquals(6L, cache["size"])
        assertEquals("image/png", cache["mime"])
        assertEquals(1, cache["asset_usage_frequency"])
        assertTrue(cache["download_time"] as Long >= cache["ping"] as Long)
        // Asked again, the asset is found in the cache: used twice, downloaded once.
        val again = entries(rendering).single()["cache"] as Map<*, *>
        assertEquals(2, again["asset_usage_frequency"])
        assertEquals(cache["created_at"], again["created_at"])
        assertEquals(1, hits["/a.png"]!!.get())
    }

    @Test
    fun endCardFirstThenPhasesBySequence_urlOfSeveralSourcesFetchedOnce_missingAssetLeftOut() {
        // The phases are added in the order 2, -1, 1 to show that the entries come back ordered as
        // -1, 1, 2. The early element names /b four times (as url, fallback, source and wrapper
        // source), yet /b must be fetched once. The close control's /missing is requested but
        // yields no entry.
        val rendering = Rendering.newBuilder()
            .addPhases(phase(2, element("late", url("c"))))
            .addPhases(phase(-1, element("card", url("e"))))
            .addPhases(
                phase(1, element("early", url("b")).setFallbackUrl(url("b")).addSources(url("b")).addWrapperSources(url("b")))
                    .addControls(element("close", url("missing")))
            )
            .build()
        val entries = entries(rendering)
        assertEquals(listOf("card", "early", "late"), entries.map { it["view"] })
        assertEquals(listOf(-1, 1, 2), entries.map { it["phase"] })
        assertEquals(1, hits["/b"]!!.get())
        assertEquals(1, hits["/missing"]!!.get())
    }

    @Test
    fun noRenderingConfigurationGivesAnEmptyMap() {
        // Neither a null rendering value nor a provider without a RenderingConfig may reach the
        // server, so hits stays empty.
        val rendering = Rendering.newBuilder().addPhases(phase(0, element("image", url("a.png")))).build()
        assertEquals(emptyMap<String, Any>(), params(null))
        assertEquals(emptyMap<String, Any>(), params(rendering, RenderingCacheParamsProvider(null)))
        assertTrue(hits.isEmpty())
    }
}
