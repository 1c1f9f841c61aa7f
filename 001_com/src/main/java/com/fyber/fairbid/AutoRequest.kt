/*
 * What an auto request does when its retry comes due: handle the mediation request again. The
 * AutoRequestController runs it for every scheduled retry.
 */
package com.fyber.fairbid

import com.fyber.fairbid.mediation.request.MediationRequest

fun interface AutoRequest {
    fun handleRequest(mediationRequest: MediationRequest)
}
