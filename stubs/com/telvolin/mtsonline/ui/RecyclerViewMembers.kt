// Bridge for the support RecyclerView members the screens call by their obfuscated names: hands on to RecyclerView.
package com.telvolin.mtsonline.ui

import android.support.v7.widget.RecyclerView

/** addItemDecoration */
fun RecyclerView.a(decoration: RecyclerView.ItemDecoration) = addItemDecoration(decoration)

/** notifyItemChanged */
fun RecyclerView.Adapter<*>.c(position: Int) = notifyItemChanged(position)
