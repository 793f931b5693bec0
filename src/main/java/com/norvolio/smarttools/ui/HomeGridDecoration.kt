package com.norvolio.smarttools.ui

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Even column gutters for the home tool grid.
 *
 * Full-span items get zero offsets so they span the entire width. Pure geometry: no Canvas
 * drawing.
 */
class HomeGridDecoration(private val gap: Int) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val lp = view.layoutParams as? GridLayoutManager.LayoutParams ?: return
        val manager = parent.layoutManager as? GridLayoutManager ?: return
        val spanCount = manager.spanCount
        // A full-span item such as a header sits flush at both edges with no bottom gap.
        if (lp.spanSize >= spanCount) {
            outRect.set(0, 0, 0, 0)
            return
        }
        val column = lp.spanIndex
        // With gap 12 and 3 columns, left/right are 0/8, 4/4 and 8/0. Each inner gutter is 12,
        // outer edges 0, and every cell loses 8.
        outRect.left = gap * column / spanCount
        outRect.right = gap - gap * (column + 1) / spanCount
        outRect.bottom = gap
    }
}
