package com.renratia.lifeshop.shop.views

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Vertical screenshot list of the detail page. The first item is pushed down by the top margin, so
 * the list can scroll up underneath the info panel that covers its top.
 */
class ShopDetailsMediaRecyclerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    RecyclerView(context, attrs, defStyleAttr) {

    private var topMargin = 0

    init {
        layoutManager = LinearLayoutManager(context)
        addItemDecoration(object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                if (parent.getChildAdapterPosition(view) == 0) {
                    outRect.top = topMargin
                }
            }
        })
    }

    fun updateTopMargin(margin: Int) {
        topMargin = margin
        invalidateItemDecorations()
    }
}
