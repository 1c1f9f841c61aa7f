/*
 * Tags each container request with the offer wall ad format and ignores the outgoing request data.
 */
package com.fyber.fairbid

import com.fyber.ads.AdFormat

internal class OfferWallContainerHandler : ResultDispatcher {

    override fun dispatch(containerRequest: ContainerRequest, data: OutgoingRequest) {
        containerRequest.put("AD_FORMAT", AdFormat.OFFER_WALL)
    }
}
