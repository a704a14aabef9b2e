/*
 * Callback for a row click with the view, item, current position and view type.
 */
package com.telvolin.mtsonline.adapter

import android.view.View

interface OnItemClickListener<T> {
    fun onItemClick (view: View, entry: T, position: Int, viewType: Int)
}
