/*
 * Marks a container request as an offer wall request by setting the AD_FORMAT parameter and the
 * request info's container type to OFW.
 */
package com.fyber.fairbid

import com.fyber.ads.AdFormat

internal class OfferWallRequestCustomizer : RequestCustomizer {

    override fun customize(containerRequest: ContainerRequest, data: RequestData) {
        containerRequest.setParameter("AD_FORMAT", AdFormat.OFFER_WALL)
        data.requestInfo.containerType = AdContainerType.OFW
    }

}
