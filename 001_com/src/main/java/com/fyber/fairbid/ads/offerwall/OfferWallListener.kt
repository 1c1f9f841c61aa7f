/*
 * The offer wall callbacks an app receives: shown, closed, or not shown and why. The placement
 * id is the one given to OfferWall.show, or null.
 */
package com.fyber.fairbid.ads.offerwall

interface OfferWallListener {
    fun onShow(placementId: String?)

    fun onShowError(placementId: String?, error: OfferWallError)

    fun onClose(placementId: String?)
}
