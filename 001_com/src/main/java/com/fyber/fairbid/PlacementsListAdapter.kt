/*
 * The rows of the Test Suite placements list: each placement's name, its id and an icon for its ad
 * type. The placements are replaced when a search gives a new list.
 */
package com.fyber.fairbid

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.sdk.R

/**
 * Binds the Test Suite placement rows: createView inflates one row layout, and bindView fills it
 * with the item's name, id, ad type text and an icon for that type. Rows are counted and fetched
 * by position from the current placements list, which the adapter reads afresh on each call.
 */
internal class PlacementsListAdapter(inflater: LayoutInflater, var placements: List<TestSuitePlacement>) :
    BaseInflaterAdapter(inflater) {

    override fun createView(inflater: LayoutInflater, viewType: Int, parent: ViewGroup): View =
        inflater.inflate(R.layout.fb_row_fyber_placement, parent, false)

    override fun bindView(view: View, item: Any) {
        // The cast holds because getItemAt hands out entries of placements.
        val placement = item as TestSuitePlacement
        view.findViewById<TextView>(R.id.text_placement_name).text = placement.name
        view.findViewById<TextView>(R.id.text_placement_id).text = "ID: ${placement.id}"
        // Lower-cases the type's text and capitalises its first letter, so a type printing as
        // BANNER shows as Banner.
        view.findViewById<TextView>(R.id.text_placement_type).text =
            placement.adType.toString().lowercase().replaceFirstChar { it.uppercase() }
        view.findViewById<ImageView>(R.id.placement_type_icon).setImageResource(
            when (placement.adType) {
                Constants.AdType.INTERSTITIAL -> R.drawable.fb_ic_interstitial
                Constants.AdType.REWARDED -> R.drawable.fb_ic_rewarded
                Constants.AdType.NATIVE -> R.drawable.fb_ic_native
                Constants.AdType.BANNER -> R.drawable.fb_ic_banner
                else -> R.drawable.fb_ic_warning
            }
        )
    }

    override fun getCount(): Int = placements.size

    override fun getItemAt(position: Int): Any = placements[position]

    /**
     * The id is only the position, so it names a different placement once the list is replaced or
     * reordered.
     */
    override fun getItemId(position: Int): Long = position.toLong()
}
