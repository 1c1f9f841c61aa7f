/*
 * Holds the views of the placement request status panel: three stages (waterfall audit, auction
 * and programmatic ad loading), each with a group, a text and a finish indicator. All views are
 * looked up once in the constructor, so the given view must contain every id. A missing one
 * returns null into a non-null property and fails construction.
 */
package com.fyber.fairbid

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.fyber.fairbid.sdk.R

class PlacementRequestStatusViewHolder(view: View) {
    val placementStatusView: View = view.findViewById(R.id.fb_placement_request_status)

    //Waterfall audit
    val auditGroup: View = view.findViewById(R.id.request_status_audit_group)
    val auditWaterfallText: TextView = view.findViewById(R.id.request_status_audit_waterfall_group)
    val auditWaterfallFinishIndicator: ImageView =
        view.findViewById(R.id.waterfall_auditing_finish_indicator)

    //Auction Status
    val auctionGroup: View = view.findViewById(R.id.request_status_auction_group)
    val auctionText: TextView = view.findViewById(R.id.request_status_auction)
    val auctionFinishIndicator: ImageView = view.findViewById(R.id.auction_finish_indicator)

    //Loading Ad Status
    val programmaticGroup: View = view.findViewById(R.id.request_status_programmatic_group)
    val loadingAdText: TextView = view.findViewById(R.id.request_status_loading_ad)
    val loadingAdFinishIndicator: ImageView = view.findViewById(R.id.loading_ad_finish_indicator)

    /**
     * Both colours are resolved once from the view's resources when the holder is created.
     */
    val enabledTextColor = view.resources.getColor(android.R.color.white)
    val disabledTextColor = view.resources.getColor(R.color.fb_ts_text_disabled)
}
