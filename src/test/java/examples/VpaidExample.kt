/*
 * Prints what VpaidWebViewClient.shouldInterceptRequest returns for each URL: either null, or the
 * response's MIME type, encoding and first bytes. The creative file and the URL list can both be
 * overridden by system properties.
 */
package examples

import android.webkit.WebView
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import sg.bigo.ads.core.webview.vpaid.VpaidWebViewClient

/**
 * Not a test (a plain test run skips it): the WebView's part for VpaidWebViewClient.
 *   mvn test -Dtest=VpaidExample [-Dcreative=path/to/creative.js] [-Durls=url1,url2,...]
 */
@RunWith(RobolectricTestRunner::class)
class VpaidExample {
    @Test
    fun run() {
        val creative = System.getProperty("creative")?.let(::File)
            ?: File.createTempFile("creative", ".js").apply { writeText("window.getVPAIDAd = function () { return {}; };\n") }
        val client = VpaidWebViewClient(creative.path)
        val webView = WebView(ApplicationProvider.getApplicationContext())
        // The list is split on commas with no trimming, so any spaces after commas stay in the
        // URLs.
        val urls = System.getProperty("urls")?.split(',') ?: listOf(
            "https://ads.example.com/v/vpaid_iframe.html?slot=3",
            "http://cdn.example.net/lib/vpaid.js",
            "https://ads.example.com/v/vpaid_creative.js?cb=42",
            "https://ads.example.com/v/other.js"
        )
        for (url in urls) {
            val response = client.shouldInterceptRequest(webView, url)
            if (response == null) {
                println("$url -> null (left to the WebView)")
            } else {
                // Reads at most 60 bytes and escapes newlines, so each URL prints on one line.
                val head = response.data.readNBytes(60).toString(Charsets.UTF_8).replace("\n", "\\n")
                println("$url -> ${response.mimeType} ${response.encoding}: $head")
            }
        }
    }
}
