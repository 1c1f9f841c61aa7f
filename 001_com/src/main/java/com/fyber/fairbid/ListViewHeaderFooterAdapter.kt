/*
 * Wraps a list adapter with header and footer views and makes every row, wrapped rows included,
 * non-clickable.
 */
package com.fyber.fairbid

import android.widget.HeaderViewListAdapter
import android.widget.ListAdapter
import android.widget.ListView
import java.util.ArrayList

class ListViewHeaderFooterAdapter(
    headerViewInfos: ArrayList<ListView.FixedViewInfo?>,
    footerViewInfos: ArrayList<ListView.FixedViewInfo?>,
    wrappedAdapter: ListAdapter?
) : HeaderViewListAdapter(headerViewInfos, footerViewInfos, wrappedAdapter) {

    /**
     * Header-only form: the footers start as an empty list.
     */
    constructor(headerViewInfos: ArrayList<ListView.FixedViewInfo?>, wrappedAdapter: ListAdapter?)
            : this(headerViewInfos, ArrayList(), wrappedAdapter)

    override fun isEnabled(position: Int): Boolean {
        return false
    }

    // One view type more than the wrapped adapter has
    @Suppress("MemberVisibilityCanBePrivate")
    override fun getViewTypeCount(): Int {
        // A null wrapped adapter gives 1, and one that reports 3 view types gives 4.
        return (wrappedAdapter?.viewTypeCount ?: 0) + 1
    }
}
