/*
 * Shows several list sections one after the other in a single ListView. Positions, items, views,
 * enabled states and view types are handed to the section that holds the position; view types are
 * shifted so that every section keeps its own range. A change in any section refreshes the list.
 */
package com.fyber.fairbid

import android.database.DataSetObserver
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ListAdapter

class ConcatAdapter : BaseAdapter() {

    private var sections: List<ListAdapter> = emptyList()

    private val sectionObserver = object : DataSetObserver() {
        override fun onChanged() = notifyDataSetChanged()
        override fun onInvalidated() = notifyDataSetInvalidated()
    }

    fun setSections(sections: List<ListAdapter>) {
        this.sections.forEach { it.unregisterDataSetObserver(sectionObserver) }
        this.sections = sections
        sections.forEach { it.registerDataSetObserver(sectionObserver) }
        notifyDataSetChanged()
    }

    /**
     * Runs block with the section holding position and the position within that section.
     */
    private fun <T> atPosition(position: Int, block: (ListAdapter, Int) -> T): T {
        var offset = position
        for (section in sections) {
            if (offset < section.count) {
                return block(section, offset)
            }
            offset -= section.count
        }
        throw IndexOutOfBoundsException("Position $position is past the end of the sections")
    }

    override fun getCount(): Int = sections.sumOf { it.count }

    override fun getItem(position: Int): Any? = atPosition(position) { section, p -> section.getItem(p) }

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View =
        atPosition(position) { section, p -> section.getView(p, convertView, parent) }

    override fun areAllItemsEnabled(): Boolean = sections.all { it.areAllItemsEnabled() }

    override fun isEnabled(position: Int): Boolean = atPosition(position) { section, p -> section.isEnabled(p) }

    override fun getViewTypeCount(): Int = maxOf(1, sections.sumOf { it.viewTypeCount })

    /**
     * A negative type (a header or footer, or a row not to be recycled) is passed on as it is.
     */
    override fun getItemViewType(position: Int): Int {
        var offset = position
        var typeOffset = 0
        for (section in sections) {
            if (offset < section.count) {
                val type = section.getItemViewType(offset)
                return if (type < 0) type else typeOffset + type
            }
            offset -= section.count
            typeOffset += section.viewTypeCount
        }
        throw IndexOutOfBoundsException("Position $position is past the end of the sections")
    }
}
