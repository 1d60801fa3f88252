package sg.bigo.ads.core.webview.vpaid;

import android.net.Uri;
import android.util.Log;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.URLUtil;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import logging.LogUtils;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Locale;

import sg.bigo.ads.core.webclient.BaseWebViewClient;

/**
 * Keeps one creative file path for its whole lifetime. Each request for the creative script opens
 * that file again, so the file has to exist whenever the page asks for it, not only when the
 * client is built. Any WebViewClient behaviour not overridden here comes from BaseWebViewClient.
 */
public class VpaidWebViewClient extends BaseWebViewClient {

    /**
     * Local file system path of the creative script. It becomes the body of any http or https
     * request whose last path segment is vpaid_creative.js. It is final and set once in the
     * constructor, and it is read only inside openFileResponse, only when such a request arrives.
     */
    private final String filePath;

    /**
     * Stores the path without opening or checking it. A missing file shows up only later, as a
     * null response from openFileResponse.
     */
    public VpaidWebViewClient(String filePath) {
        this.filePath = filePath;
    }

    /**
     * WebView calls this for each resource load. It returns a ready response for the three known
     * file names, null when the creative file cannot be opened, and whatever the base client
     * returns in every other case. Matching ignores host, directories and query, so a request for
     * vpaid.js under any host or folder gets the same bridge script. Matching is also
     * case-insensitive, because the whole URL is lowercased before parsing.
     */
    @Nullable
    @Override
    public WebResourceResponse shouldInterceptRequest(@NonNull WebView view, @NonNull String url) {
        // Tag for the log call below. It is local because that call is the only logging in the
        // class.
        final String logTag = "VPAIDWebView";
        // Runs before any matching, so it runs for every request, including those later handed to
        // the base client.
        LogUtils.logWithPrefix(0, Log.DEBUG, url, "shouldInterceptRequest, url=", logTag);
        if (URLUtil.isNetworkUrl(url)) {
            String path = Uri.parse(url.toLowerCase(Locale.US)).getLastPathSegment();
            // getLastPathSegment returns null for a URL with no path, such as a bare host. A
            // switch on a null String throws NullPointerException, so the empty string is used
            // instead. No case label is empty, so that request falls through to the base client.
            if (path == null) {
                path = "";
            }
            // There is no default branch. An unmatched name leaves the switch and reaches the
            // base-client call after it. Every matching case returns, so no case falls into the
            // next.
            switch (path) {
                // Host page for the creative. Its script tag names vpaid_creative.js by a relative
                // src, so the WebView resolves it against this page's own URL. That request also
                // ends in vpaid_creative.js and is served from filePath by the next case. The body
                // and the div with id slot are styled to fill the viewport with no margin, padding
                // or border.
                case "vpaid_iframe.html":
                    // The markup is plain ASCII, so String.getBytes without a charset gives the
                    // same bytes the declared UTF-8 would. A new ByteArrayInputStream is built for
                    // each request, so every response is read from its first byte.
                    return new WebResourceResponse("text/html", "UTF-8",
                            new ByteArrayInputStream(
                                    ("<!DOCTYPE html>\n" +
                                            "<html lang=\"en\">\n" +
                                            "<head>\n" +
                                            "    <meta charset=\"UTF-8\">\n" +
                                            "    <title></title>\n" +
                                            "</head>\n" +
                                            "<body style=\"width: 100%; height: 100%;\">\n" +
                                            "<script src=\"vpaid_creative.js\" type=\"text/javascript\"></script>\n" +
                                            "<div id=\"slot\"\n" +
                                            "     style=\"width: 100vw; height: 100vh; margin: 0px; padding: 0px; border: none;\"></div>\n" +
                                            "</body>\n" +
                                            "</html>").getBytes()));
                // The script the host page above pulls in. It comes from the local file rather
                // than the network.
                case "vpaid_creative.js":
                    // May return null when the file cannot be opened. That null is returned as it
                    // is rather than passed to the base client, and a null from
                    // shouldInterceptRequest lets the WebView load the URL itself.
                    return openFileResponse();
                case "vpaid.js":
                    // The VPAIDWrapper constructor keeps the creative only if it has all eight
                    // listed methods plus one subscribe-style and one unsubscribe-style function.
                    // Otherwise it returns before storing anything, and isVPAIDCreativeReady then
                    // turns commands away. Creative events are wired to on* handlers, with the
                    // wrapper passed as context or bound; AdStarted, AdStopped and AdSkipped
                    // report as onStartAd, onStopAd and onSkipAd. initAd also sizes the container
                    // and marks the video slot able to autoplay. onAdVolumeChange copies the
                    // volume onto the video slot and mutes it at zero or below.
                    return new WebResourceResponse("text/javascript", "UTF-8",
                            new ByteArrayInputStream(("javascript:'use strict';\n" +
                                    "var VPAIDWrapper = function(VPAIDCreative, VPAIDContainer, slot, videoSlot) {\n" +
                                    "    if (!checkVPAIDInterface(VPAIDCreative)) {\n" +
                                    "        console.log(\"invalid VPAIDCreative: \" + VPAIDCreative);\n" +
                                    "        return\n" +
                                    "    }\n" +
                                    "    this.creative = VPAIDCreative;\n" +
                                    "    this.VPAIDContainer = VPAIDContainer;\n" +
                                    "    this.slot = slot;\n" +
                                    "    this.videoSlot = videoSlot;\n" +
                                    "    this.nativeCallQueue = [];\n" +
                                    "    this.nativeCallInFlight = false;\n" +
                                    "    this.setCallbacksForCreative();\n" +
                                    "\n" +
                                    "    function isFunction(str) {\n" +
                                    "        return typeof str === 'function';\n" +
                                    "    }\n" +
                                    "\n" +
                                    "    function canSubscribeToEvents(adCreative) {\n" +
                                    "        return isFunction(adCreative.subscribe) || isFunction(adCreative.addEventListener) || isFunction(adCreative.on);\n" +
                                    "    }\n" +
                                    "\n" +
                                    "    function canUnsubscribeFromEvents(adCreative) {\n" +
                                    "        return isFunction(adCreative.unsubscribe) || isFunction(adCreative.removeEventListener) || isFunction(adCreative.off);\n" +
                                    "    }\n" +
                                    "\n" +
                                    "    function checkVPAIDInterface(VPAIDCreative) {\n" +
                                    "        //NOTE: skipAd is not part of the method list because it only appears in VPAID 2.0 and we support VPAID 1.0\n" +
                                    "        var VPAIDInterfaceMethods = [\n" +
                                    "            'handshakeVersion', 'initAd', 'startAd', 'stopAd', 'resizeAd', 'pauseAd', 'expandAd', 'collapseAd'\n" +
                                    "        ];\n" +
                                    "\n" +
                                    "        for (var i = 0, len = VPAIDInterfaceMethods.length; i < len; i++) {\n" +
                                    "            if (!VPAIDCreative || !isFunction(VPAIDCreative[VPAIDInterfaceMethods[i]])) {\n" +
                                    "                return false;\n" +
                                    "            }\n" +
                                    "        }\n" +
                                    "        return canSubscribeToEvents(VPAIDCreative) && canUnsubscribeFromEvents(VPAIDCreative);\n" +
                                    "    }\n" +
                                    "};\n" +
                                    "\n" +
                                    "VPAIDWrapper.prototype.nativeCallComplete = function(command) {\n" +
                                    "    if (this.nativeCallQueue.length === 0) {\n" +
                                    "        this.nativeCallInFlight = false;\n" +
                                    "        return;\n" +
                                    "    }\n" +
                                    "\n" +
                                    "    var nextCall = this.nativeCallQueue.shift();\n" +
                                    "    window.location = nextCall;\n" +
                                    "};\n" +
                                    "\n" +
                                    "VPAIDWrapper.prototype.isVPAIDCreativeReady = function(args) {\n" +
                                    "    if (this.creative) {\n" +
                                    "        return true;\n" +
                                    "    }\n" +
                                    "    if (args) {\n" +
                                    "        var command = args.shift();\n" +
                                    "        var msg = 'rejecting ' + command + ' because vpaid is not ready.'\n" +
                                    "        console.log(msg);\n" +
                                    "        this.executeNativeCall(['VPAIDCreativeError',\n" +
                                    "            'command', command,\n" +
                                    "            'message', msg]);\n" +
                                    "    }\n" +
                                    "    return false;\n" +
                                    "};\n" +
                                    "\n" +
                                    "VPAIDWrapper.prototype.executeNativeCall = function(args) {\n" +
                                    "    var command = args.shift();\n" +
                                    "    var call = 'vpaid://' + command;\n" +
                                    "\n" +
                                    "    var key, value;\n" +
                                    "    var isFirstArgument = true;\n" +
                                    "\n" +
                                    "    for (var i = 0; i < args.length; i += 2) {\n" +
                                    "        key = args[i];\n" +
                                    "        value = args[i + 1];\n" +
                                    "\n" +
                                    "        if (value === null) continue;\n" +
                                    "\n" +
                                    "        if (isFirstArgument) {\n" +
                                    "            call += '?';\n" +
                                    "            isFirstArgument = false;\n" +
                                    "        } else {\n" +
                                    "            call += '&';\n" +
                                    "        }\n" +
                                    "\n" +
                                    "        call += encodeURIComponent(key) + '=' + encodeURIComponent(value);\n" +
                                    "    }\n" +
                                    "\n" +
                                    "    if (this.nativeCallInFlight) {\n" +
                                    "        this.nativeCallQueue.push(call);\n" +
                                    "    } else {\n" +
                                    "        this.nativeCallInFlight = true;\n" +
                                    "        window.location = call;\n" +
                                    "    }\n" +
                                    "};\n" +
                                    "\n" +
                                    "VPAIDWrapper.prototype.callbackVPAIDEvent = function(args) {\n" +
                                    "    if (this.isVPAIDCreativeReady(args)) {\n" +
                                    "        this.executeNativeCall(args);\n" +
                                    "    }\n" +
                                    "};\n" +
                                    "\n" +
                                    "VPAIDWrapper.prototype.updateVPIADContainer = function(width, height) {\n" +
                                    "    this.VPAIDContainer.style.width = width;\n" +
                                    "    this.VPAIDContainer.style.height = height;\n" +
                                    "};\n" +
                                    "\n" +
                                    "VPAIDWrapper.prototype.setCallbacksForCreative = function() {\n" +
                                    "    var callbacks = {\n" +
                                    "        AdStarted: this.onStartAd,\n" +
                                    "        AdStopped: this.onStopAd,\n" +
                                    "        AdSkipped: this.onSkipAd,\n" +
                                    "        AdLoaded: this.onAdLoaded,\n" +
                                    "        AdLinearChange: this.onAdLinearChange,\n" +
                                    "        AdSizeChange: this.onAdSizeChange,\n" +
                                    "        AdExpandedChange: this.onAdExpandedChange,\n" +
                                    "        AdSkippableStateChange: this.onAdSkippableStateChange,\n" +
                                    "        AdDurationChange: this.onAdDurationChange,\n" +
                                    "        AdRemainingTimeChange: this.onAdRemainingTimeChange,\n" +
                                    "        AdVolumeChange: this.onAdVolumeChange,\n" +
                                    "        AdImpression: this.onAdImpression,\n" +
                                    "        AdClickThru: this.onAdClickThru,\n" +
                                    "        AdInteraction: this.onAdInteraction,\n" +
                                    "        AdVideoStart: this.onAdVideoStart,\n" +
                                    "        AdVideoFirstQuartile: this.onAdVideoFirstQuartile,\n" +
                                    "        AdVideoMidpoint: this.onAdVideoMidpoint,\n" +
                                    "        AdVideoThirdQuartile: this.onAdVideoThirdQuartile,\n" +
                                    "        AdVideoComplete: this.onAdVideoComplete,\n" +
                                    "        AdUserAcceptInvitation: this.onAdUserAcceptInvitation,\n" +
                                    "        AdUserMinimize: this.onAdUserMinimize,\n" +
                                    "        AdUserClose: this.onAdUserClose,\n" +
                                    "        AdPaused: this.onAdPaused,\n" +
                                    "        AdPlaying: this.onAdPlaying,\n" +
                                    "        AdError: this.onAdError,\n" +
                                    "        AdLog: this.onAdLog\n" +
                                    "    };\n" +
                                    "    var creative = this.creative;\n" +
                                    "    for (var eventName in callbacks) {\n" +
                                    "        if (typeof creative.subscribe === 'function') {\n" +
                                    "            creative.subscribe(callbacks[eventName], eventName, this);\n" +
                                    "        } else {\n" +
                                    "            (typeof creative.addEventListener === 'function' ? creative.addEventListener : creative.on)\n" +
                                    "                .call(creative, eventName, callbacks[eventName].bind(this));\n" +
                                    "        }\n" +
                                    "    }\n" +
                                    "};\n" +
                                    "\n" +
                                    "/////////////////////////// receive events //////////////////////////////\n" +
                                    "// Pass through for initAd - when the video player wants to call the ad\n" +
                                    "VPAIDWrapper.prototype.initAd = function(width, height, viewMode, desiredBitrate, creativeData) {\n" +
                                    "    if (this.isVPAIDCreativeReady(['initAd'])) {\n" +
                                    "        this.updateVPIADContainer(width, height);\n" +
                                    "        this.videoSlot.videoSlotCanAutoPlay = true;\n" +
                                    "        this.creative.initAd(width, height, viewMode, desiredBitrate, creativeData, {\n" +
                                    "            slot:this.slot,\n" +
                                    "            videoSlot:this.videoSlot\n" +
                                    "        });\n" +
                                    "    }\n" +
                                    "};\n" +
                                    "\n" +
                                    "VPAIDWrapper.prototype.handshakeVersion = function (version) {\n" +
                                    "    if (this.isVPAIDCreativeReady(['handshakeVersion'])) {\n" +
                                    "        return this.creative.handshakeVersion(version)\n" +
                                    "    } else {\n" +
                                    "        return \"\";\n" +
                                    "    }\n" +
                                    "};\n" +
                                    "\n" +
                                    "VPAIDWrapper.prototype.resizeAd = function(width, height, viewMode) {\n" +
                                    "    if (this.isVPAIDCreativeReady(['resizeAd'])) {\n" +
                                    "        this.updateVPIADContainer(width, height);\n" +
                                    "        this.creative.resizeAd(width, height, viewMode);\n" +
                                    "    }\n" +
                                    "};\n" +
                                    "\n" +
                                    "VPAIDWrapper.prototype.startAd = function() {\n" +
                                    "    if (this.isVPAIDCreativeReady(['startAd'])) {\n" +
                                    "        this.creative.startAd();\n" +
                                    "    }\n" +
                                    "};\n" +
                                    "\n" +
                                    "VPAIDWrapper.prototype.pauseAd = function() {\n" +
                                    "    if (this.isVPAIDCreativeReady(['pauseAd'])) {\n" +
                                    "        this.creative.pauseAd();\n" +
                                    "    }\n" +
                                    "};\n" +
                                    "\n" +
                                    "VPAIDWrapper.prototype.resumeAd = function() {\n" +
                                    "    if (this.isVPAIDCreativeReady(['resumeAd'])) {\n" +
                                    "        this.creative.resumeAd();\n" +
                                    "    }\n" +
                                    "};\n" +
                                    "\n" +
                                    "VPAIDWrapper.prototype.stopAd = function() {\n" +
                                    "    if (this.isVPAIDCreativeReady(['stopAd'])) {\n" +
                                    "        this.creative.stopAd();\n" +
                                    "    }\n" +
                                    "};\n" +
                                    "\n" +
                                    "VPAIDWrapper.prototype.expandAd = function() {\n" +
                                    "    if (this.isVPAIDCreativeReady(['expandAd'])) {\n" +
                                    "        this.creative.expandAd();\n" +
                                    "    }\n" +
                                    "};\n" +
                                    "\n" +
                                    "VPAIDWrapper.prototype.collapseAd = function() {\n" +
                                    "    if (this.isVPAIDCreativeReady(['collapseAd'])) {\n" +
                                    "        this.creative.collapseAd();\n" +
                                    "    }\n" +
                                    "};\n" +
                                    "\n" +
                                    "VPAIDWrapper.prototype.setAdVolume = function(val) {\n" +
                                    "    if (this.isVPAIDCreativeReady(['setAdVolume'])) {\n" +
                                    "        this.creative.setAdVolume(val);\n" +
                                    "    }\n" +
                                    "};\n" +
                                    "\n" +
                                    "/////////////////////////// callbck events //////////////////////////////\n" +
                                    "VPAIDWrapper.prototype.onAdError = function(message) {\n" +
                                    "    this.callbackVPAIDEvent(['onAdError',\n" +
                                    "        'message', message\n" +
                                    "    ]);\n" +
                                    "};\n" +
                                    "\n" +
                                    "VPAIDWrapper.prototype.onAdLog = function(message) {\n" +
                                    "    this.callbackVPAIDEvent(['onAdLog',\n" +
                                    "        'message', message\n" +
                                    "    ]);\n" +
                                    "};\n" +
                                    "\n" +
                                    "VPAIDWrapper.prototype.onAdSizeChange = function() {\n" +
                                    "    this.callbackVPAIDEvent(['onAdSizeChange',\n" +
                                    "        'w', this.creative.getAdWidth(),\n" +
                                    "        'h', this.creative.getAdHeight()\n" +
                                    "    ]);\n" +
                                    "};\n" +
                                    "\n" +
                                    "VPAIDWrapper.prototype.onAdImpression = function() {\n" +
                                    "    this.callbackVPAIDEvent(['onAdImpression']);\n" +
                                    "};\n" +
                                    "\n" +
                                    "VPAIDWrapper.prototype.onAdVideoStart = function() {\n" +
                                    "    this.callbackVPAIDEvent(['onAdVideoStart']);\n" +
                                    "};\n" +
                                    "\n" +
                                    "VPAIDWrapper.prototype.onAdVideoFirstQuartile = function() {\n" +
                                    "    this.callbackVPAIDEvent(['onAdVideoFirstQuartile']);\n" +
                                    "};\n" +
                                    "\n" +
                                    "VPAIDWrapper.prototype.onAdVideoMidpoint = function() {\n" +
                                    "    this.callbackVPAIDEvent(['onAdVideoMidpoint']);\n" +
                                    "};\n" +
                                    "\n" +
                                    "VPAIDWrapper.prototype.onAdVideoThirdQuartile = function() {\n" +
                                    "    this.callbackVPAIDEvent(['onAdVideoThirdQuartile']);\n" +
                                    "};\n" +
                                    "\n" +
                                    "VPAIDWrapper.prototype.onAdVideoComplete = function() {\n" +
                                    "    this.callbackVPAIDEvent(['onAdVideoComplete']);\n" +
                                    "};\n" +
                                    "\n" +
                                    "VPAIDWrapper.prototype.onAdSkippableStateChange = function() {\n" +
                                    "    this.callbackVPAIDEvent(['onAdSkippableStateChange',\n" +
                                    "        'state', this.creative.getAdSkippableState()\n" +
                                    "    ]);\n" +
                                    "};\n" +
                                    "\n" +
                                    "VPAIDWrapper.prototype.onAdLoaded = function() {\n" +
                                    "    this.callbackVPAIDEvent(['onAdLoaded']);\n" +
                                    "};\n" +
                                    "\n" +
                                    "VPAIDWrapper.prototype.onAdPlaying = function() {\n" +
                                    "    this.callbackVPAIDEvent(['onAdPlaying']);\n" +
                                    "};\n" +
                                    "\n" +
                                    "VPAIDWrapper.prototype.onStartAd = function() {\n" +
                                    "    this.callbackVPAIDEvent(['onStartAd']);\n" +
                                    "};\n" +
                                    "\n" +
                                    "VPAIDWrapper.prototype.onStopAd = function() {\n" +
                                    "    this.callbackVPAIDEvent(['onStopAd']);\n" +
                                    "};\n" +
                                    "\n" +
                                    "VPAIDWrapper.prototype.onSkipAd = function() {\n" +
                                    "    this.callbackVPAIDEvent(['onSkipAd']);\n" +
                                    "};\n" +
                                    "\n" +
                                    "VPAIDWrapper.prototype.onAdPaused = function() {\n" +
                                    "    this.callbackVPAIDEvent(['onAdPaused']);\n" +
                                    "};\n" +
                                    "\n" +
                                    "VPAIDWrapper.prototype.onAdDurationChange = function() {\n" +
                                    "    this.callbackVPAIDEvent(['onAdDurationChange',\n" +
                                    "        'duration', this.creative.getAdDuration()\n" +
                                    "    ]);\n" +
                                    "};\n" +
                                    "\n" +
                                    "VPAIDWrapper.prototype.onAdRemainingTimeChange = function() {\n" +
                                    "    this.callbackVPAIDEvent(['onAdRemainingTimeChange',\n" +
                                    "        'remaining', this.creative.getAdRemainingTime()\n" +
                                    "    ]);\n" +
                                    "}\n" +
                                    "\n" +
                                    "VPAIDWrapper.prototype.onAdUserAcceptInvitation = function() {\n" +
                                    "    this.callbackVPAIDEvent(['onAdUserAcceptInvitation']);\n" +
                                    "};\n" +
                                    "\n" +
                                    "VPAIDWrapper.prototype.onAdUserMinimize = function() {\n" +
                                    "    this.callbackVPAIDEvent(['onAdUserMinimize']);\n" +
                                    "};\n" +
                                    "\n" +
                                    "VPAIDWrapper.prototype.onAdUserClose = function() {\n" +
                                    "    this.callbackVPAIDEvent(['onAdUserClose']);\n" +
                                    "};\n" +
                                    "\n" +
                                    "VPAIDWrapper.prototype.onAdExpandedChange = function() {\n" +
                                    "    this.callbackVPAIDEvent(['onAdExpandedChange',\n" +
                                    "        'expanded', this.creative.getAdExpanded()\n" +
                                    "    ]);\n" +
                                    "};\n" +
                                    "\n" +
                                    "VPAIDWrapper.prototype.onAdClickThru = function(url, id, playerHandles) {\n" +
                                    "    this.callbackVPAIDEvent(['onAdClickThru',\n" +
                                    "        'url', url,\n" +
                                    "        'id', id,\n" +
                                    "        'playerHandles', playerHandles\n" +
                                    "    ]);\n" +
                                    "};\n" +
                                    "\n" +
                                    "VPAIDWrapper.prototype.onAdInteraction = function(id) {\n" +
                                    "    this.callbackVPAIDEvent(['onAdInteraction',\n" +
                                    "        'id', id\n" +
                                    "    ]);\n" +
                                    "};\n" +
                                    "\n" +
                                    "VPAIDWrapper.prototype.onAdLinearChange = function() {\n" +
                                    "    this.callbackVPAIDEvent(['onAdLinearChange',\n" +
                                    "        'adLinear', this.creative.getAdLinear()\n" +
                                    "    ]);\n" +
                                    "};\n" +
                                    "\n" +
                                    "VPAIDWrapper.prototype.onAdVolumeChange = function() {\n" +
                                    "    var volume = this.creative.getAdVolume();\n" +
                                    "    if (volume <= 0) {\n" +
                                    "        console.log(\"muted\");\n" +
                                    "        this.videoSlot.muted = true;\n" +
                                    "        this.videoSlot.volume = 0;\n" +
                                    "    } else {\n" +
                                    "        console.log(\"unmuted\");\n" +
                                    "        this.videoSlot.muted = false;\n" +
                                    "        this.videoSlot.volume = volume;\n" +
                                    "    }\n" +
                                    "    this.callbackVPAIDEvent(['onAdVolumeChange',\n" +
                                    "        'volume', volume\n" +
                                    "    ]);\n" +
                                    "};\n" +
                                    "\n" +
                                    "/////////////////////////// getter events //////////////////////////////\n" +
                                    "VPAIDWrapper.prototype.getAdVolume = function() {\n" +
                                    "    var volume = this.creative.getAdVolume();\n" +
                                    "    return volume;\n" +
                                    "};\n" +
                                    "\n" +
                                    "VPAIDWrapper.prototype.getAdLinear = function() {\n" +
                                    "    var adLinear = this.creative.getAdLinear();\n" +
                                    "    return adLinear;\n" +
                                    "};\n" +
                                    "\n" +
                                    "VPAIDWrapper.prototype.getAdExpanded = function() {\n" +
                                    "    var expanded = this.creative.getAdExpanded();\n" +
                                    "    return expanded;\n" +
                                    "};\n" +
                                    "\n" +
                                    "VPAIDWrapper.prototype.getAdSkippableState = function() {\n" +
                                    "    var state = this.creative.getAdSkippableState();\n" +
                                    "    return state;\n" +
                                    "};\n" +
                                    "\n" +
                                    "VPAIDWrapper.prototype.getAdRemainingTime = function() {\n" +
                                    "    var remaining = this.creative.getAdRemainingTime();\n" +
                                    "    return remaining;\n" +
                                    "};\n" +
                                    "\n" +
                                    "VPAIDWrapper.prototype.getAdWidth = function() {\n" +
                                    "    var adWidth = this.creative.getAdWidth();\n" +
                                    "    return adWidth;\n" +
                                    "};\n" +
                                    "\n" +
                                    "VPAIDWrapper.prototype.getAdHeight = function() {\n" +
                                    "    var adHeight = this.creative.getAdHeight();\n" +
                                    "    return adHeight;\n" +
                                    "};\n" +
                                    "\n" +
                                    "VPAIDWrapper.prototype.getAdDuration = function() {\n" +
                                    "    var duration = this.creative.getAdDuration();\n" +
                                    "    return duration;\n" +
                                    "};\n" +
                                    "\n" +
                                    "VPAIDWrapper.prototype.getAdCompanions = function() {\n" +
                                    "    return this.creative.getAdCompanions();\n" +
                                    "};\n" +
                                    "\n" +
                                    "VPAIDWrapper.prototype.getAdIcons = function() {\n" +
                                    "    return this.creative.getAdIcons();\n" +
                                    "};").getBytes()));
            }
        }
        // Reached for URLs that are not http or https, for URLs with no path, and for names the
        // switch does not match. The base client decides the response for all of these.
        return super.shouldInterceptRequest(view, url);
    }

    /**
     * Opens filePath again on each call and wraps the stream in a response. The stream is handed
     * to the WebView inside the response and is not closed here.
     */
    private WebResourceResponse openFileResponse() {
        // Only FileNotFoundException is caught. FileInputStream throws it when the path names no
        // file, names a directory, or cannot be opened for reading.
        try {
            // The MIME type and encoding are fixed whatever the file holds, so its contents are
            // always served as JavaScript in UTF-8.
            return new WebResourceResponse(
                    "text/javascript", "UTF-8", new FileInputStream(filePath));
        } catch (FileNotFoundException e) {
            // A file that cannot be opened gives null rather than an error response.
            // shouldInterceptRequest returns that null directly, so the WebView fetches the
            // request as if it had never been intercepted.
            return null;
        }
    }

    /**
     * Empty override. Whatever BaseWebViewClient does for this event does not run for this client,
     * and nothing here reacts to a lost render process.
     */
    @Override
    public void onRenderProcessGone(RenderProcessGoneDetail detail) {
    }

}
