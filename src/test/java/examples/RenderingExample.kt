/*
 * Serves a few generated asset files from a local HTTP server and has RenderingCacheParamsProvider
 * cache them twice into one temp cache directory, printing the adaptive_resources_cache list after
 * each run. Data moves from temp files through the server to a Rendering description with three
 * phases, then into UnifiedMediationParams and provider.getCacheParams. Both runs share one
 * provider and one cache directory, so their outputs can be compared.
 */
package examples

import app.rendering.RenderingCacheParamsProvider
import com.sun.net.httpserver.HttpServer
import config.CacheConfig
import config.RenderingConfig
import io.bidmachine.protobuf.rendering.Rendering
import io.bidmachine.protobuf.rendering.Rendering.Phase.Element
import java.io.File
import java.net.InetSocketAddress
import java.net.URLConnection
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import mediation.UnifiedMediationParams
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Not a test (a plain test run skips it): the SDK's part for RenderingCacheParamsProvider, run twice on one cache.
 *   mvn test -Dtest=RenderingExample
 */
@RunWith(RobolectricTestRunner::class)
class RenderingExample {
    @Test
    fun run() {
        val assets = Files.createTempDirectory("assets").toFile()
        mapOf("video.mp4" to 4000, "close.png" to 300, "banner.png" to 1500, "endcard.html" to 800)
            .forEach { (name, size) -> File(assets, name).writeBytes(ByteArray(size) { it.toByte() }) }
        // Port 0 lets the OS pick a free port, which is read back for the base URL.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            val file = File(assets, ex.requestURI.path.removePrefix("/"))
            // Falls back to video/mp4 when no type can be guessed from the name.
            ex.responseHeaders.add("Content-Type", URLConnection.guessContentTypeFromName(file.name) ?: "video/mp4")
            // The length is declared up front, so the body is sent with a fixed size.
            ex.sendResponseHeaders(200, file.length())
            // Closing the response body ends the exchange.
            ex.responseBody.use { file.inputStream().copyTo(it) }
        }
        server.start()
        val base = "http://127.0.0.1:${server.address.port}/"
        // Phases are added out of sequence order (2, 1, then -1). The last one has an endcard
        // whose fallback URL is not a URL.
        val rendering = Rendering.newBuilder()
            .setOrientation(Rendering.Orientation.ORIENTATION_PORTRAIT)
            .setCacheType(Rendering.CacheType.CACHE_TYPE_FULL_LOAD)
            .addPhases(Rendering.Phase.newBuilder().setSequence(2)
                .addAds(Element.newBuilder().setView("banner").setUrl(base + "banner.png").addSources(base + "banner.png")))
            .addPhases(Rendering.Phase.newBuilder().setSequence(1)
                .addAds(Element.newBuilder().setView("video").setUrl(base + "video.mp4"))
                .addControls(Element.newBuilder().setView("close").setUrl(base + "close.png")))
            .addPhases(Rendering.Phase.newBuilder().setSequence(-1)
                .addAds(Element.newBuilder().setView("endcard").setUrl(base + "endcard.html").setFallbackUrl("not a url")))
            .build()
        // The rendering message and the threshold string go under the keys the provider reads.
        val params = UnifiedMediationParams(mapOf("rendering_configuration" to rendering, "viewability_pixel_threshold" to "0.6"))
        val provider = RenderingCacheParamsProvider(RenderingConfig(CacheConfig(Files.createTempDirectory("cache").toFile())))
        for (run in 1..2) {
            // getCacheParams is a suspend call, so runBlocking waits for each run.
            val result = runBlocking { provider.getCacheParams(params) }
            println("Run $run:")
            (result["adaptive_resources_cache"] as List<*>).forEach { println("  $it") }
        }
        // Stops the server at once, with no grace delay.
        server.stop(0)
    }
}
