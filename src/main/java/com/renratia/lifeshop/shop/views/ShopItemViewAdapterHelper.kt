package com.renratia.lifeshop.shop.views

import android.content.Context
import android.view.View
import android.widget.ImageView

import androidx.core.content.ContextCompat

import com.bumptech.glide.Glide
import com.renratia.lifeshop.R
import com.renratia.lifeshop.extensions.formatPriceToSpan
import com.renratia.lifeshop.model.IAPState
import com.renratia.lifeshop.model.LifeShopServerItem
import com.renratia.lifeshop.model.Media
import com.renratia.lifeshop.model.PackType
import com.renratia.lifeshop.shop.ShopItemViewAdapter
import com.renratia.lifeshop.utils.shopDetailImageRequestOptions

/**
 * Layout choice and content of a shop row item. Free packs (when free packs are on) get the free
 * layout; with the toybox style on and a toybox thumbnail present, packs get a toybox layout sized
 * by their templates plus locations; otherwise multipacks are mega and the rest mini.
 */
object ShopItemViewAdapterHelper {
    private const val TOYBOX_LARGE_MIN_CONTENT = 10
    private const val TOYBOX_MEDIUM_MIN_CONTENT = 5

    fun getShopItemToyboxLayoutType(type: PackType, templatesPlusLocations: Int, hasToyboxThumbnail: Boolean,
                                    toyboxAB: Boolean, isFreeAndUsingFreePacks: Boolean): Int = when {
        isFreeAndUsingFreePacks -> ShopItemViewAdapter.TYPE_FREE_PACK
        !toyboxAB || !hasToyboxThumbnail -> if (type == PackType.multipack) ShopItemViewAdapter.TYPE_MEGA else ShopItemViewAdapter.TYPE_MINI
        templatesPlusLocations >= TOYBOX_LARGE_MIN_CONTENT -> ShopItemViewAdapter.TYPE_TOYBOX_PACK_LARGE
        templatesPlusLocations >= TOYBOX_MEDIUM_MIN_CONTENT -> ShopItemViewAdapter.TYPE_TOYBOX_PACK_MEDIUM
        else -> ShopItemViewAdapter.TYPE_TOYBOX_PACK_SMALL
    }

    /**
     * The toybox image is the last of several thumbnails.
     */
    fun hasToyboxThumbnail(thumbnails: List<Media>): Boolean = thumbnails.size > 1

    /**
     * Agrees with getShopItemToyboxLayoutType, so the bound views match the inflated layout.
     */
    fun isItemTypeMegaOrMini(item: LifeShopServerItem, toyboxAB: Boolean, isFree: Boolean): Boolean =
        getShopItemToyboxLayoutType(item.metadata.type, item.infoModel.templates + item.infoModel.locations,
            hasToyboxThumbnail(item.thumbnails), toyboxAB, isFree).let {
            it == ShopItemViewAdapter.TYPE_MEGA || it == ShopItemViewAdapter.TYPE_MINI
        }

    fun getShopItemImageUrl(item: LifeShopServerItem): String = item.thumbnails.firstOrNull()?.url ?: ""

    fun getShopItemToyboxImageUrl(item: LifeShopServerItem): String = item.thumbnails.lastOrNull()?.url ?: ""

    fun loadImageThumbnailWithShopRequestDetailOptions(view: View, url: String, into: ImageView) {
        Glide.with(view).load(url).apply(shopDetailImageRequestOptions()).into(into)
    }

    fun loadImageThumbnail(view: View, url: String, into: ImageView) {
        Glide.with(view).load(url).into(into)
    }

    /**
     * The same state icons as the details page; states without one hide the icon.
     */
    fun setupShopItemIcon(view: View, item: LifeShopServerItem, icon: ImageView) {
        val (image, background) = when (item.state) {
            IAPState.redeemable -> R.drawable.plus_small_icon to R.drawable.shop_item_icon_redeem_background
            IAPState.needsupdate, IAPState.incompatible -> R.drawable.update_small_icon to R.drawable.shop_item_icon_redeem_background
            IAPState.unlocked -> R.drawable.owned_icon to R.drawable.shop_item_icon_checkbox_background
            IAPState.free -> R.drawable.gift_icon to R.drawable.shop_item_icon_checkbox_background
            else -> {
                icon.visibility = View.GONE
                return
            }
        }
        icon.setImageResource(image)
        icon.background = ContextCompat.getDrawable(view.context, background)
        icon.visibility = View.VISIBLE
    }

    fun getShopItemLabelText(item: LifeShopServerItem): CharSequence = item.metadata.name

    /**
     * Only locked packs show a price, with any higher baseline struck through.
     */
    fun getShopItemPriceTag(context: Context, item: LifeShopServerItem): CharSequence =
        if (item.state == IAPState.locked) formatPriceToSpan(item.formattedPrice, item.baselinePrice, context) else ""
}
