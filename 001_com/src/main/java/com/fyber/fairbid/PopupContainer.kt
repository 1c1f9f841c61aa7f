/*
 * Where a banner view is put on screen: the activity's content frame (DirectPopupContainer) or a
 * view group the app supplied (UserViewPopupContainer). BannerView2 attaches itself when shown,
 * detaches when destroyed or moved, and tells the container once its first auction is done.
 */
package com.fyber.fairbid

import android.app.Activity

interface PopupContainer {
    fun attachBannerView(bannerView: BannerView2, activity: Activity)

    fun onBannerViewCreated(bannerView: BannerView2)

    fun detachBannerView(bannerView: BannerView2)
}
