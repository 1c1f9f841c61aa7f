/*
 * List adapter that shows test-suite ad units as placement rows. Each row has a name, an "ID:"
 * label and an icon chosen from the adapter's fixed ad type. The base adapter inflates rows
 * through createView and fills them through bindView, using items taken from testSuiteAdUnits by
 * position.
 */
package com.fyber.fairbid

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.sdk.R

class PlacementListAdapter(
    inflater: LayoutInflater,
    private val adType: Constants.AdType
) : BaseInflaterAdapter(inflater) {
    /**
     * The count and the items are both read from this list, so replacing it changes what the
     * adapter reports.
     */
    var testSuiteAdUnits: List<TestSuiteAdUnit> = emptyList()

    override fun createView(inflater: LayoutInflater, position: Int, parent: ViewGroup): View {
        return inflater.inflate(R.layout.fb_row_fyber_placement, parent, false)
    }

    override fun getCount(): Int {
        return testSuiteAdUnits.size
    }

    /**
     * Item ids are just positions, so they do not stay tied to a unit when the list changes.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun bindView(view: View, item: Any) {
        val model = item as TestSuiteAdUnit
        view.findViewById<TextView>(R.id.text_placement_name).text = model.name
        view.findViewById<TextView>(R.id.text_placement_id).text = "ID: ${model.id}"
        // The text type label is hidden because the icon already shows the ad type.
        view.findViewById<TextView>(R.id.text_placement_type).visibility = View.GONE
        // Any ad type other than the four listed falls back to the warning icon.
        val iconId = when (adType) {
            Constants.AdType.INTERSTITIAL -> R.drawable.fb_ic_interstitial
            Constants.AdType.REWARDED -> R.drawable.fb_ic_rewarded
            Constants.AdType.NATIVE -> R.drawable.fb_ic_native
            Constants.AdType.BANNER -> R.drawable.fb_ic_banner
            else -> R.drawable.fb_ic_warning
        }
        view.findViewById<ImageView>(R.id.placement_type_icon).setImageResource(iconId)
    }

    override fun getItemAt(position: Int): Any {
        return testSuiteAdUnits[position]
    }
}
