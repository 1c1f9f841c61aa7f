/*
 * Base of the Test Suite list adapters. A row is inflated by createView when the list has no view
 * to reuse, and every row, new or reused, is filled by bindView with the item at its position.
 */
package com.fyber.fairbid

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter

abstract class BaseInflaterAdapter(private val inflater: LayoutInflater) : BaseAdapter() {

    abstract fun createView(inflater: LayoutInflater, viewType: Int, parent: ViewGroup): View?

    abstract fun bindView(view: View, item: Any)

    abstract fun getItemAt(position: Int): Any

    override fun getItem(position: Int): Any = getItemAt(position)

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = convertView ?: createView(inflater, getItemViewType(position), parent)!!
        bindView(view, getItemAt(position))
        return view
    }
}
