package com.renratia.lifeshop.wishlist

import android.view.View
import android.view.ViewGroup

import com.renratia.lifeshop.R
import com.renratia.lifeshop.model.LifeShopServerItem

/**
 * Shows the heart of a shop row item (R.id.rl_favorite) in the item's favourite state; tapping it
 * asks the listener to flip that state.
 */
class FavoriteBadge {
    fun attachFavoriteBadge(itemView: ViewGroup, item: LifeShopServerItem, favoriteListener: (String, Boolean) -> Unit) {
        itemView.findViewById<FavoriteButton>(R.id.rl_favorite).apply {
            visibility = View.VISIBLE
            setMode(item.isFavorited)
            setOnClickListener { favoriteListener(item.packId, !item.isFavorited) }
        }
    }
}
