/*
 * The metadata an interceptor hands over for one shown ad: what was read from the ad's web view
 * and what was read from the network SDK's load or API data, each a JSON text or null. The
 * impression metadata event carries both.
 */
package com.fyber.fairbid.adtransparency.interceptors

class MetadataReport(webviewMetadata: String?, apiMetadata: String?) {
    val webviewInterceptorContent: String? = webviewMetadata
    val loadInterceptorContent: String? = apiMetadata

    /** True when neither source holds any content. */
    val isEmpty: Boolean
        get() = webviewInterceptorContent.isNullOrEmpty() && loadInterceptorContent.isNullOrEmpty()
}
