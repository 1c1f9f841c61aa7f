/*
 * The integration checks of one network on the Test Suite network status screen, one row each: the
 * check's icon and title, and below it the detail text when the check carries one, styled by the
 * check's outcome (plain, warning or error).
 */
package com.fyber.fairbid

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.fyber.fairbid.sdk.R

class StatusInfoAdapter(inflater: LayoutInflater, var statusInfos: List<AdSessionState>) :
    BaseInflaterAdapter(inflater) {

    override fun createView(inflater: LayoutInflater, viewType: Int, parent: ViewGroup): View =
        inflater.inflate(R.layout.fb_row_info_two_lines, parent, false)

    override fun bindView(view: View, item: Any) {
        val statusInfo = item as AdSessionState
        view.findViewById<ImageView>(R.id.primary_icon).setImageResource(statusInfo.iconResId)
        view.findViewById<TextView>(R.id.text_first_line).setText(statusInfo.titleResId)
        val detailsText = view.findViewById<TextView>(R.id.text_second_line)
        if (statusInfo.hasDetails) {
            detailsText.visibility = View.VISIBLE
            detailsText.text = statusInfo.details
            detailsText.setTextAppearance(
                view.context,
                when (statusInfo.state) {
                    AdStateType.ok -> R.style.FB_ListView_TextAppearance
                    AdStateType.warning -> R.style.FB_ListView_TextAppearance_Warning
                    AdStateType.failure -> R.style.FB_ListView_TextAppearance_Error
                }
            )
        } else {
            detailsText.visibility = View.GONE
        }
    }

    override fun getCount(): Int = statusInfos.size

    override fun getItemAt(position: Int): Any = statusInfos[position]

    override fun getItemId(position: Int): Long = position.toLong()
}
