/*
 * Robolectric tests of VpaidWebViewClient.shouldInterceptRequest. They check which URLs it answers
 * and with what, and that a missing creative gives null. By running the served vpaid.js in Rhino,
 * they also check that VPAIDWrapper hands events to native one at a time through window.location.
 */
package sg.bigo.ads.core.webview.vpaid

import android.webkit.WebView
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.mozilla.javascript.Context
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VpaidWebViewClientTest {
    private val webView = WebView(ApplicationProvider.getApplicationContext())

    @Test
    fun servesItsThreeFilesWhateverTheHostAndQuery() {
        val creative = File.createTempFile("creative", ".js").apply { writeText("var creative = 1;") }
        val client = VpaidWebViewClient(creative.path)

        // An upper-case name, another host and a query still match, so matching ignores case, host
        // and query.
        val page = client.shouldInterceptRequest(webView, "https://cdn.example.org/ad/VPAID_IFRAME.html?x=1")!!
        assertEquals("text/html", page.mimeType)
        // The page loads the creative by the relative name vpaid_creative.js, so the WebView's
        // request for it comes back to this client.
        assertTrue(page.data.reader().readText().contains("<script src=\"vpaid_creative.js\""))
        val script = client.shouldInterceptRequest(webView, "http://other.host/vpaid.js?v=2")!!
        assertEquals("text/javascript", script.mimeType)
        assertTrue(script.data.reader().readText().contains("var VPAIDWrapper"))
        val file = client.shouldInterceptRequest(webView, "https://x.y/z/vpaid_creative.js")!!
        assertEquals("var creative = 1;", file.data.reader().readText())
        // Other URLs, and the same names outside http(s), go to the base class.
        assertNull(client.shouldInterceptRequest(webView, "https://x.y/other.js"))
        assertNull(client.shouldInterceptRequest(webView, "file:///vpaid.js"))
    }

    @Test
    fun missingCreativeFileGivesNull() {
        // This path in the temp directory is never created.
        val client = VpaidWebViewClient(File(System.getProperty("java.io.tmpdir"), "no-such-creative.js").path)
        assertNull(client.shouldInterceptRequest(webView, "https://x.y/vpaid_creative.js"))
    }

    @Test
    fun wrapperSendsQueuedEventsToNativeInOrder() {
        val client = VpaidWebViewClient(File.createTempFile("creative", ".js").path)
        val script = client.shouldInterceptRequest(webView, "https://x.y/vpaid.js")!!.data.reader().readText()
        // Rhino binds a Context to the current thread, and the exit in finally releases it even
        // when an assertion fails.
        val cx = Context.enter()
        try {
            val scope = cx.initStandardObjects()
            cx.evaluateString(scope, script, "vpaid.js", 1, null)
            // window is a plain object whose location setter records each URL, and the creative
            // gets every listed method as a no-op.
            val sent = cx.evaluateString(scope, """
                var sent = [];
                var window = {};
                Object.defineProperty(window, 'location', { set: function (url) { sent.push(url); } });
                var creative = {};
                ['handshakeVersion', 'initAd', 'startAd', 'stopAd', 'resizeAd', 'pauseAd', 'expandAd', 'collapseAd',
                    'subscribe', 'unsubscribe'].forEach(function (name) { creative[name] = function () {}; });
                var wrapper = new VPAIDWrapper(creative, {}, {}, {});
                wrapper.onAdImpression();
                wrapper.onAdVideoStart();
                wrapper.onAdVideoFirstQuartile();
                wrapper.nativeCallComplete();
                wrapper.nativeCallComplete();
                sent.join(' ');
            """.trimIndent(), "test", 1, null)
            // There are three events but only two completions, yet all three are sent: the first
            // goes out at once, and each nativeCallComplete releases the next queued one in call
            // order.
            assertEquals("vpaid://onAdImpression vpaid://onAdVideoStart vpaid://onAdVideoFirstQuartile", sent)
        } finally {
            Context.exit()
        }
    }
}
