package sg.bigo.ads.core.webclient;

import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Stand-in for the Bigo ad SDK's base web view client (the SDK is not served). It keeps the
 * platform's handling of every request, and gives subclasses the one-argument render-process hook.
 */
public class BaseWebViewClient extends WebViewClient {

    /** Called when the WebView's render process is gone; the WebView is not used after it. */
    public void onRenderProcessGone(RenderProcessGoneDetail detail) {
    }

    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        onRenderProcessGone(detail);
        return true;
    }
}
