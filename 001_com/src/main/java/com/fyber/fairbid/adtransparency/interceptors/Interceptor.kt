/*
 * The JavaScript bridge of the web-view interceptors. The build plugin adds a LoadListener to an ad
 * network's ad WebView under the name BRIDGE_NAME; the script an interceptor runs in that WebView
 * when a page has finished loading sends the page back through it, and the bridge passes it on to
 * the interceptor registered as pageLoadedListener.
 */
package com.fyber.fairbid.adtransparency.interceptors

import android.webkit.JavascriptInterface

object Interceptor {
    const val BRIDGE_NAME = "FairBidBridge"

    /** Receives (web view id, page url, page html) from every bridge. */
    @Volatile
    var pageLoadedListener: ((Int, String?, String?) -> Unit)? = null

    class LoadListener {
        @JavascriptInterface
        fun onLoad(webViewId: Int, url: String?, html: String?) {
            pageLoadedListener?.invoke(webViewId, url, html)
        }
    }
}
