// Bridge for the support RecyclerView member the adapters call by its obfuscated name: hands on to RecyclerView.
package com.telvolin.mtsonline.adapter

import android.support.v7.widget.RecyclerView
import android.view.View

/** getChildAdapterPosition */
fun RecyclerView.f(view: View?): Int = getChildAdapterPosition(view)
