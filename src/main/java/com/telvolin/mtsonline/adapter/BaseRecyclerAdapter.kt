/*
 * Generic RecyclerView adapter base that holds a list of items, inflates each row from a layout
 * chosen by view type, and sends row clicks to one OnItemClickListener. Subclasses supply
 * getViewTypeFor, getItemLayoutId and bindItem. onCreateViewHolder goes through createHolder,
 * which builds an ItemViewHolder with its factory. onBindViewHolder goes through bindHolder, which
 * installs the row click handler and then calls bindItem. A null item list gives a count of zero.
 */
package com.telvolin.mtsonline.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup

abstract class BaseRecyclerAdapter<T> : RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private val context: Context
    /**
     * Left null by the one-argument constructor, so getItemCount then reports zero rows.
     */
    protected var items: List<T>? = null
        private set
    /**
     * Shared by every click handler this adapter installs, and read when a click happens rather
     * than when a handler is set.
     */
    private var listener: OnItemClickListener<T>? = null

    constructor(context: Context) : super() {
        this.context = context
    }

    constructor(context: Context, data: List<T>) : this(context) {
        this.items = data
    }

    fun setOnItemClickListener(onItemClick: OnItemClickListener<T>): Unit {
        listener = onItemClick
    }

    abstract fun getViewTypeFor(position: Int): Int

    abstract fun getItemLayoutId(viewType: Int): Int

    override fun getItemCount() = items?.count() ?: 0

    override fun getItemViewType(position: Int): Int {
        return getViewTypeFor(position)
    }

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder? {
        return createHolder(parent, viewType)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
        // The cast holds because createHolder returns an ItemViewHolder, so an override of
        // createHolder must keep returning one.
        bindHolder(holder as ItemViewHolder?, position)
    }

    open fun createHolder(parent: ViewGroup?, viewType: Int): ItemViewHolder {
        return ItemViewHolder.createViewHolder(context, parent!!, getItemLayoutId(viewType), viewType)
    }

    open fun bindHolder(holder: ItemViewHolder?, position: Int): Unit {
        // The listener and the holder's adapter position are read at click time, so setting the
        // listener after binding still works, and a row moved by a removal reports its new place.
        holder!!.itemView.setOnClickListener { view ->
            val at = holder.adapterPosition
            if (at != RecyclerView.NO_POSITION) listener?.onItemClick(view!!, items!![at], at, holder.viewType)
        }
        bindItem(holder, items!![position], position, holder.viewType)
    }

    abstract fun bindItem(holder: ItemViewHolder?, item: T, position: Int, viewType: Int)

    /**
     * Lets bindItem make a child view clickable with the same listener and item lookup as the
     * whole row; the handler uses the holder's current adapter position, not the position
     * argument.
     */
    fun attachClickListener(view: View, holder: ItemViewHolder?, position: Int) {
        view.setOnClickListener {
            val at = holder!!.adapterPosition
            if (at != RecyclerView.NO_POSITION) listener?.onItemClick(view, items!![at], at, holder.viewType)
        }
    }

}
