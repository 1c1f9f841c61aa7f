/*
 * Makes a request again: what an automatic retry of a failed or expired request calls.
 */
package com.fyber.fairbid

import com.fyber.fairbid.mediation.request.MediationRequest

fun interface AutoRequest {
    fun handleRequest(mediationRequest: MediationRequest)
}
