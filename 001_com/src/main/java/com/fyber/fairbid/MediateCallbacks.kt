/*
 * The names the 3.68.1 code gives the /mediate answer handlers: the callback interface the
 * requester declares, the handler of the first answer at start (MediationConfigResponseHandler)
 * and the handler of later refreshes (MediateEndpointHandler).
 */
package com.fyber.fairbid

import com.fyber.fairbid.mediation.config.MediateEndpointRequester

typealias MediateResponseCallback = MediateEndpointRequester.ResponseCallback
internal typealias MediateStartupCallback = MediationConfigResponseHandler
typealias MediateRefreshCallback = MediateEndpointHandler
