/*
 * The request section of an analytics event: the ad request and mediation session ids, the ad
 * type code, the placement, the banner size and refresh mode of banner requests, and whether the
 * request was made by auto-requesting.
 */
package com.fyber.fairbid

import com.fyber.fairbid.ads.banner.BannerOptions
import com.fyber.fairbid.ads.banner.BannerSize

class MediationRequestInfo(
    val adRequestId: String?,
    val mediationSessionId: String?,
    val adType: Int?,
    val placementId: Int,
    val bannerSize: BannerSize?,
    val refreshMode: BannerOptions.RefreshMode?
) : RequestSection {
    var isAutoRequest: Boolean? = null

    override fun toMap(): Map<String, Any?> = mapOf(
        "ad_request_id" to adRequestId,
        "mediation_session_id" to mediationSessionId,
        "ad_type" to adType,
        "placement_id" to placementId,
        "banner_size" to bannerSize?.toString(),
        "refresh_mode" to refreshMode?.toString(),
        "auto_request" to isAutoRequest
    )
}
