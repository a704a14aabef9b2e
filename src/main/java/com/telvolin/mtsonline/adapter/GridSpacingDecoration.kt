/*
 * Item decoration that gives grid cells equal gaps by splitting the spacing between each cell's
 * left and right sides according to its column. With includeEdge, outer edges also get the full
 * spacing: for spanCount 3 and spacing 12, columns 0, 1 and 2 get left/right 12/4, 8/8 and 4/12,
 * so every inner gap is 12 wide.
 */
package com.telvolin.mtsonline.adapter

import android.graphics.Rect
import android.support.v7.widget.RecyclerView
import android.view.View

class GridSpacingDecoration(private val spanCount: Int, // 行(列)个数
                            private val spacing: Int, // 间隔
                            private val includeEdge: Boolean // 是否包含边界
) : RecyclerView.ItemDecoration() {

    public override fun getItemOffsets(outRect: Rect?, view: View?, parent: RecyclerView?, state: RecyclerView.State?) {
        var position = parent?.getChildAdapterPosition(view) // item position
        // Treats every item as one span wide when deriving its column.
        val column = position!! % spanCount // item column
        if (includeEdge) {
            outRect?.left = spacing - column * spacing / spanCount
            outRect?.right = (column + 1) * spacing / spanCount
            // Only the first row gets a top offset, while every row gets a bottom one, so each gap
            // between rows is counted once.
            if (position < spanCount) { // top edge
                outRect?.top = spacing
            }
            outRect?.bottom = spacing // item bottom
        } else {
            // Without edges, the outer sides are zero: for 3 and 12 the columns get 0/8, 4/4 and
            // 8/0.
            outRect?.left = column * spacing / spanCount
            outRect?.right = spacing - (column + 1) * spacing / spanCount
            if (position >= spanCount) {
                outRect?.top = spacing // item top
            }
        }
    }

}
