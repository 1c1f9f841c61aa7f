/*
 * Feeds a list of ad placements into list rows, with one layout per ad type. getItemViewType
 * returns 3 for native, 2 for banner and 1 for any other type, and createView inflates the
 * matching row layout. getItemAt builds one holder per placement and caches it. bindView then
 * fills the row's icon, type label and name from that holder, and shows the action buttons only
 * when showActions is set. resetNativeAds clears the loaded state on every cached native holder.
 */
package com.fyber.fairbid

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.sdk.R

class PlacementListAdapter2(inflater: LayoutInflater) : BaseInflaterAdapter(inflater) {
    /**
     * Replacing this list does not clear requesterCache, so holders are reused for placements that
     * appear again.
     */
    var placements: List<ViewModelItem> = emptyList()
    var showActions = false
    var requesterCache = LinkedHashMap<AdPlacement, PlacementHolder>()

    override fun getViewTypeCount(): Int = 4

    override fun getItemViewType(position: Int): Int {
        return when (placements[position].placementData.adType) {
            Constants.AdType.NATIVE -> 3
            Constants.AdType.BANNER -> 2
            else -> 1
        }
    }

    // Returns the cached requester for the placement at [position], creating it on first access
    override fun getItemAt(position: Int): Any {
        val item = placements[position]
        // Keyed by placement, so each holder is built only once. The item must be the subtype
        // named in its branch, for example a BANNER item must be a BannerPlacement, or the cast
        // throws.
        return requesterCache.getOrPut(item.placementData) {
            when (item.placementData.adType) {
                Constants.AdType.BANNER -> BannerPlacementViewBinder(item as BannerPlacement)
                Constants.AdType.NATIVE -> NativePlacementView(item as NativeBannerCachedAd)
                else -> PlacementItemViewHolder(item as FetchableBannerAd)
            }
        }
    }

    override fun getItemId(position: Int): Long {
        // Ids follow position, so they change when placements is reordered.
        return position.toLong()
    }

    override fun bindView(view: View, requester: Any) {
        // Every requester returned by getItemAt must be a PlacementHolder.
        val holder = requester as PlacementHolder
        val placement = holder.viewModel.placementData
        val icon = view.findViewById<ImageView>(R.id.placement_icon)
        val type = view.findViewById<TextView>(R.id.placement_type)
        when (placement.adType) {
            Constants.AdType.INTERSTITIAL -> {
                icon.setImageResource(R.drawable.fb_ic_interstitial)
                type.setText(R.string.fb_ts_network_placement_type_interstitial)
            }
            Constants.AdType.REWARDED -> {
                icon.setImageResource(R.drawable.fb_ic_rewarded)
                type.setText(R.string.fb_ts_network_placement_type_rewarded)
            }
            Constants.AdType.BANNER -> {
                icon.setImageResource(R.drawable.fb_ic_banner)
                // An MREC format shows MREC and every other banner format shows SMART; the label
                // is inserted into the banner type string.
                val typeName = if (placement.placement.isMrec) "MREC" else "SMART"
                type.text = view.resources.getString(R.string.fb_ts_network_placement_type_banner, *arrayOf<Any>(typeName))
            }
            Constants.AdType.NATIVE -> {
                icon.setImageResource(R.drawable.fb_ic_native)
                type.text = "Native"
            }
            else -> {
            }
        }

        view.findViewById<TextView>(R.id.placement_name).text = placement.name
        val actionsContainer = view.findViewById<View>(R.id.placement_actions)
        // When actions are hidden, holder.bindView is not called, so the holder's action views are
        // left as they were.
        if (showActions) {
            actionsContainer.visibility = View.VISIBLE
            holder.bindView(view)
        } else {
            actionsContainer.visibility = View.GONE
        }
    }

    override fun getCount(): Int {
        return placements.size
    }

    override fun createView(inflater: LayoutInflater, viewType: Int, parent: ViewGroup): View? {
        // These numbers match the values from getItemViewType. Any other type yields no view.
        return when (viewType) {
            1 -> inflater.inflate(R.layout.fb_row_full_screen_placement, parent, false)
            3 -> inflater.inflate(R.layout.fb_row_native_placement, parent, false)
            2 -> inflater.inflate(R.layout.fb_row_banner_placement, parent, false)
            else -> null
        }
    }

    fun resetNativeAds() {
        requesterCache.values.forEach {
            if (it is NativePlacementView) {
                // The cast relies on each NativePlacementView being built around a
                // NativeBannerCachedAd, as getItemAt does.
                val viewModel = it.viewModel as NativeBannerCachedAd
                viewModel.bannerView?.destroy()
                viewModel.bannerView = null
                viewModel.isActive = false
                viewModel.isReady = false
                // Observers are notified only after all flags are reset, so they see the ad as
                // unloaded and not displayed.
                viewModel.notifyObservers()
            }
        }
    }
}
