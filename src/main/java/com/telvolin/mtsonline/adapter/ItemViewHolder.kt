/*
 * ViewHolder that remembers its view type and caches child views by id, so findView searches the
 * row only once per id. createViewHolder inflates the layout against parent without attaching it,
 * which leaves RecyclerView to add the row.
 */
package com.telvolin.mtsonline.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

class ItemViewHolder constructor(itemView: View, viewType: Int)
    : RecyclerView.ViewHolder(itemView) {

    companion object {
        fun createViewHolder(context: Context, parent: ViewGroup, layoutId: Int, viewType: Int): ItemViewHolder {
            val itemView = LayoutInflater.from(context).inflate(layoutId, parent, false)
            return ItemViewHolder(itemView, viewType)
        }
    }

    private var convertView: View? = itemView

    var viewType: Int = viewType
        private set

    private var views: SparseArray<View>? = SparseArray<View>()

    /**
     * The cast to T is unchecked, so a mismatched type fails where the caller uses the result.
     */
    fun <T : View> findView(id: Int): T {
        var view = views!!.get(id)
        if (view == null) {
            view = convertView!!.findViewById(id)
            views!!.put(id, view)
        }
        return view as T
    }

}
