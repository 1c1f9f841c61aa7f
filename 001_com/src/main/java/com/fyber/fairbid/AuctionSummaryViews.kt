/*
 * The views of the winner summary on a Test Suite placement screen: the summary container, the
 * winning network's icon, and the winner, instance id and net payout lines. They are looked up once
 * in the screen's root view.
 */
package com.fyber.fairbid

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.fyber.fairbid.sdk.R

class AuctionSummaryViews(val root: View) {
    val container: View = root.findViewById(R.id.auction_summary_container)
    val networkIcon: ImageView = root.findViewById(R.id.auction_summary_network_icon)
    val winnerText: TextView = root.findViewById(R.id.auction_summary_winner)
    val instanceIdText: TextView = root.findViewById(R.id.auction_summary_instance_id)
    val netPayoutText: TextView = root.findViewById(R.id.auction_summary_net_payout)
}
