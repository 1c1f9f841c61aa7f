/*
 * The ironSource interceptor. The build plugin hooks the SDK's ad web controller: its WebView gets
 * the Interceptor bridge, onPageFinished reports each page the WebView finishes, javascriptMessage
 * each message the ad's script sends to the SDK, and javascriptInterface the script's call that the
 * interstitial or rewarded ad is showing. A finished page is read back through the bridge and kept
 * per WebView; when an ad shows, the page of its WebView, the messages received since the last show
 * and the show call's value make up its metadata. The hooked code knows neither the ad type nor the
 * instance, and the metadata is asked for right after the show, so one slot pairs the two: the ad
 * shown last answers the next request, and a request that comes first waits for the next show.
 */
package com.fyber.fairbid.adtransparency.interceptors.ironsource

import android.webkit.WebView
import com.fyber.fairbid.adtransparency.common.MissingMetadataException
import com.fyber.fairbid.adtransparency.interceptors.AbstractInterceptor
import com.fyber.fairbid.adtransparency.interceptors.Interceptor
import com.fyber.fairbid.adtransparency.interceptors.MetadataReport
import com.fyber.fairbid.adtransparency.interceptors.MetadataStore
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.Network
import org.json.JSONArray
import org.json.JSONObject

object IronSourceInterceptor : AbstractInterceptor() {

    override val network: String = Network.IRONSOURCE.canonicalName

    /** Sends the page's url and html to the bridge, tagged with the id of the WebView it runs in. */
    private fun pageReadScript(webViewId: Int) =
        "if (window.${Interceptor.BRIDGE_NAME}) { ${Interceptor.BRIDGE_NAME}.onLoad($webViewId, " +
            "window.location.href, document.documentElement.outerHTML); }"

    private val pagesByWebView = mutableMapOf<Int, JSONObject>()
    private var messages = JSONArray()
    private var shownAdMetadata: String? = null
    private var pendingCallback: MetadataStore.MetadataCallback? = null

    init {
        Interceptor.pageLoadedListener = { webViewId, url, html ->
            synchronized(this) {
                pagesByWebView[webViewId] = JSONObject().put("url", url).put("html", html)
            }
        }
    }

    /** Called on the UI thread from the controller's WebViewClient, before its own onPageFinished. */
    fun onPageFinished(className: String, methodName: String, webView: WebView?, url: String?) {
        Logger.debug("IronSourceInterceptor - $className.$methodName - $url")
        webView?.evaluateJavascript(pageReadScript(System.identityHashCode(webView)), null)
    }

    @Synchronized
    fun javascriptMessage(className: String, methodName: String, message: String?, value: String?) {
        Logger.debug("IronSourceInterceptor - $className.$methodName - $message")
        messages.put(JSONObject().put("message", message).put("value", value))
    }

    fun javascriptInterface(className: String, methodName: String, value: String?, webView: WebView?) {
        Logger.debug("IronSourceInterceptor - $className.$methodName - $value")
        val metadata = synchronized(this) {
            JSONObject()
                .put("page", webView?.let { pagesByWebView.remove(System.identityHashCode(it)) })
                .put("messages", messages.also { messages = JSONArray() })
                .put("show", JSONObject().put("method", methodName).put("value", value))
                .toString()
        }
        storeMetadata(metadata)
    }

    override fun storeMetadataForInstance(adType: Constants.AdType, instanceId: String, content: String?) =
        storeMetadata(content)

    @Synchronized
    private fun storeMetadata(content: String?) {
        val callback = pendingCallback
        if (callback != null) {
            pendingCallback = null
            if (content.isNullOrEmpty()) {
                callback.onError(MissingMetadataException.adNotInterceptedException)
            } else {
                callback.onSuccess(MetadataReport(content, null))
            }
        } else if (!content.isNullOrEmpty()) {
            shownAdMetadata = content
        }
    }

    @Synchronized
    override fun getMetadataForInstanceInternal(
        adType: Constants.AdType,
        instanceId: String,
        callback: MetadataStore.MetadataCallback
    ) {
        val metadata = shownAdMetadata
        if (metadata != null) {
            // Handed out once, so a later ad cannot be reported with this ad's metadata.
            shownAdMetadata = null
            callback.onSuccess(MetadataReport(metadata, null))
        } else {
            Logger.debug("IronSourceInterceptor - no metadata for $instanceId yet, waiting for the next show")
            pendingCallback = callback
        }
    }
}
