/*
 * Shows a row of shop packs in a RecyclerView, choosing a layout for each pack from its type, its
 * templates and locations, whether it has a toybox thumbnail, a remote style setting and whether
 * it counts as a free pack. getItemViewType asks ShopItemViewAdapterHelper for a type code,
 * onCreateViewHolder maps that code to a layout, and ViewHolder.bind fills that layout's label,
 * image, icon, info labels, price tag, favorite badge and click handler. Inside bind, one
 * mega-or-mini test picks the image URL, the image loader, the info label view class and the
 * new-pack marker. updateFavoriteState edits the shared items list from a coroutine, reading it
 * and sending RecyclerView notifications only inside main-thread blocks.
 */
package com.renratia.lifeshop.shop

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.renratia.lifeshop.R
import com.renratia.lifeshop.events.ProductClickedEvent
import com.renratia.lifeshop.events.ShouldPlayButtonSoundEvent
import com.renratia.lifeshop.events.storeBus
import com.renratia.lifeshop.extensions.inflate
import com.renratia.lifeshop.model.IAPState
import com.renratia.lifeshop.model.LifeShopServerItem
import com.renratia.lifeshop.model.PackType
import com.renratia.lifeshop.model.RemoteConfigurationManager
import com.renratia.lifeshop.shop.views.InfoLabelView
import com.renratia.lifeshop.shop.views.ShopItemViewAdapterHelper
import com.renratia.lifeshop.shop.views.ToyBoxInfoLabelView
import com.renratia.lifeshop.utils.logDebug
import com.renratia.lifeshop.utils.logWarning
import com.renratia.lifeshop.wishlist.FavoriteBadge
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * items is a public, mutable list that updateFavoriteState grows and shrinks, so it must stay in
 * step with the notifications sent. rowNumber goes into every click event and decides how favorite
 * changes are shown. favoriteListener is handed to each favorite badge this adapter attaches.
 */
class ShopItemViewAdapter(
    var items: ArrayList<LifeShopServerItem>,
    private val rowNumber: Int,
    val listener: (ProductClickedEvent) -> Unit,
    val favoriteListener: (String, Boolean) -> Unit
) : RecyclerView.Adapter<ShopItemViewAdapter.ViewHolder>() {

    /**
     * These remote settings are read once, when the companion is initialized, so adapters created
     * later in the same process still see the first values read.
     */
    companion object {
        val TAG: String = ShopItemViewAdapter::class.java.simpleName
        val toyboxABTestVariable = RemoteConfigurationManager.carouselShowToyboxStyle
        val isUsingFreePacks = RemoteConfigurationManager.isUsingFreePacks
        val isUsingFavorites = RemoteConfigurationManager.isUsingFavorites
        /**
         * These are the codes the helper returns to getItemViewType; TYPE_MINI and any code not
         * matched below both get the mini layout.
         */
        const val TYPE_MINI = 1
        const val TYPE_MEGA = 2
        const val TYPE_TOYBOX_PACK_LARGE = 3
        const val TYPE_TOYBOX_PACK_MEDIUM = 4
        const val TYPE_TOYBOX_PACK_SMALL = 5
        const val TYPE_FREE_PACK = 6
    }

    override fun onCreateViewHolder(parent: ViewGroup, type: Int): ViewHolder {
        return when (type) {
            TYPE_MEGA -> ViewHolder(parent.inflate(R.layout.shop_item_mega))
            TYPE_TOYBOX_PACK_LARGE -> {
                ViewHolder(parent.inflate(R.layout.shop_item_large_pack_toybox))
            }
            TYPE_TOYBOX_PACK_MEDIUM -> {
                ViewHolder(parent.inflate(R.layout.shop_item_medium_pack_toybox))
            }
            // Free packs reuse the medium toybox layout, so their rows carry the same view ids and
            // info label class as medium toybox packs.
            TYPE_FREE_PACK -> {
                ViewHolder(parent.inflate(R.layout.shop_item_medium_pack_toybox))
            }
            TYPE_TOYBOX_PACK_SMALL -> {
                ViewHolder(parent.inflate(R.layout.shop_item_small_pack_toybox))
            }

            else -> ViewHolder(parent.inflate(R.layout.shop_item_mini))
        }
    }

    /**
     * Each argument is taken from the item at this position; the free flag is true only when the
     * item is free and free packs are switched on remotely.
     */
    override fun getItemViewType(position: Int): Int {
        return ShopItemViewAdapterHelper.getShopItemToyboxLayoutType(
            items[position].metadata.type,
            items[position].infoModel.templates + items[position].infoModel.locations,
            ShopItemViewAdapterHelper.hasToyboxThumbnail(items[position].thumbnails),
            toyboxABTestVariable,
            items[position].state == IAPState.free && isUsingFreePacks
        )
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Every row gets this adapter's rowNumber and click listener along with its item and position.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(items[position], position, rowNumber, listener)
    }

    /**
     * With rowNumber 1 or less, favoriting appends the item and announces the new last index, so
     * with 3 items it lands at index 3. Unfavoriting removes the first item with the same packId.
     * Any other row keeps its items and only rebinds the matching one.
     */
    fun updateFavoriteState(item: LifeShopServerItem) {
        GlobalScope.launch {
            when {
                rowNumber <= 1 -> {
                    when {
                        item.isFavorited -> {
                            // RecyclerView change notifications are sent on the main thread, and
                            // the list changes there too, so no layout pass sees it unannounced.
                            withContext(Dispatchers.Main) {
                                items.add(item)
                                notifyItemInserted(items.size - 1)
                                logWarning(TAG, "wishlist added")
                            }
                        }

                        else -> {
                            val itemIndex = withContext(Dispatchers.Main) {
                                items.indexOfFirst { it.packId == item.packId }
                            }
                            // indexOfFirst gives -1 when no pack matches, and then the list and
                            // the view are left as they are.
                            if (itemIndex > -1) {
                                withContext(Dispatchers.Main) {
                                    items.removeAt(itemIndex)
                                    notifyItemRemoved(itemIndex)
                                    logWarning(TAG, "wishlist removed")
                                }
                            }
                        }
                    }
                }
                else -> {
                    val index = withContext(Dispatchers.Main) {
                        items.indexOfFirst { it.packId == item.packId }
                    }
                    // This leaves only the coroutine; a pack that is not in this row causes no
                    // refresh.
                    if (index == -1) return@launch

                    withContext(Dispatchers.Main) {
                        // The item goes along as a payload, but this adapter only overrides the
                        // two-argument onBindViewHolder, so the whole row is bound again through
                        // bind.
                        notifyItemChanged(index, items[index])
                    }
                }
            }
        }
    }

    /**
     * The holder is inner so that bind can reach the adapter's favoriteListener.
     */
    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        init {
            // A click posts ShouldPlayButtonSoundEvent on the store bus, so the view's own click
            // sound is turned off.
            itemView.setSoundEffectsEnabled(false)
        }

        /**
         * Views are looked up by id on each bind, so every layout from onCreateViewHolder must
         * hold all of these ids. Inside with(itemView), context, id and background all belong to
         * the row view.
         */
        fun bind(
            item: LifeShopServerItem,
            position: Int,
            rowNumber: Int,
            listener: (ProductClickedEvent) -> Unit
        ) = with(itemView) {

            val shopTextLabelTextView: TextView = findViewById(R.id.store_item_label)
            val shopItemImageView: ImageView = findViewById(R.id.shop_item_image)
            val shopItemIconImageView: ImageView = findViewById(R.id.shop_item_icon)
            updateFavoriteBadge(item)
            val shopItemInfoLabel: LinearLayout = findViewById(R.id.store_item_infolabels)
            val shopItemPriceTag: TextView = findViewById(R.id.store_item_pricetag)

            // INVISIBLE, unlike GONE, keeps the hidden views' space, so free rows keep the same
            // size as paid rows.
            if (item.state == IAPState.free) {
                shopTextLabelTextView.visibility = View.INVISIBLE
                shopItemInfoLabel.visibility = View.INVISIBLE
            } else {
                shopTextLabelTextView.visibility = View.VISIBLE
                shopItemInfoLabel.visibility = View.VISIBLE
            }

            // Loads image thumbnail
            var shopItemImageUrl = when (ShopItemViewAdapterHelper.isItemTypeMegaOrMini(
                item,
                toyboxABTestVariable,
                item.state == IAPState.free && isUsingFreePacks
            )) {
                // Mega and mini rows use the helper's regular image URL and the loader with shop
                // request options; toybox rows use the toybox URL and the plain loader.
                true -> ShopItemViewAdapterHelper.getShopItemImageUrl(item)
                else -> ShopItemViewAdapterHelper.getShopItemToyboxImageUrl(item)
            }

            when (

                ShopItemViewAdapterHelper.isItemTypeMegaOrMini(
                    item,
                    toyboxABTestVariable,
                    item.state == IAPState.free && isUsingFreePacks
                )
            ) {
                true -> ShopItemViewAdapterHelper.loadImageThumbnailWithShopRequestDetailOptions(
                    this,
                    shopItemImageUrl,
                    shopItemImageView
                )
                else -> ShopItemViewAdapterHelper.loadImageThumbnail(
                    this,
                    shopItemImageUrl,
                    shopItemImageView
                )
            }
            // Multipacks get no icon setup; the icon view is hidden, as its layout sets it.
            if (item.metadata.type != PackType.multipack) {
                // The helper decides how the icon looks for every pack type except multipacks,
                // whose icon is hidden here.
                ShopItemViewAdapterHelper.setupShopItemIcon(this, item, shopItemIconImageView)
            } else {
                shopItemIconImageView.visibility = View.GONE
            }

            shopTextLabelTextView.text = ShopItemViewAdapterHelper.getShopItemLabelText(item)

            // Info Labels
            when (ShopItemViewAdapterHelper.isItemTypeMegaOrMini(
                item,
                toyboxABTestVariable,
                item.state == IAPState.free && isUsingFreePacks
            )) {
                // These casts work only if the inflated layout's info label view has the matching
                // class, so this test must pick the same layout family as getItemViewType did.
                true -> (shopItemInfoLabel as InfoLabelView).setInfo(item.infoModel, item.metadata.type)
                else -> (shopItemInfoLabel as ToyBoxInfoLabelView).setInfo(item.infoModel)
            }

            shopItemPriceTag.text = ShopItemViewAdapterHelper.getShopItemPriceTag(context, item)

            // The listener is set again on each bind, so a recycled row reports its current item,
            // not the one it showed before.
            setOnClickListener {
                logDebug(TAG, "Detecting onClick!")
                storeBus.post(ShouldPlayButtonSoundEvent())
                // Here `this` and `id` refer to itemView, because of with(itemView), and the
                // position is the holder's current one, which rows shifted since binding keep.
                listener(ProductClickedEvent(this as ViewGroup, id, adapterPosition, item.productId, item.packId, item.formattedPrice, item.metadata.type, rowNumber))
            }

            // A recycled view drops the shadow that a new pack gave it.
            background = null
            // A new mega or mini pack gets the shadow only when no icon is showing. A new toybox
            // pack gets the "new" sticker in the icon view instead, replacing whatever the icon
            // setup drew, and this also applies to multipacks whose icon had been hidden.
            if (item.isNewPack) {
                if (ShopItemViewAdapterHelper.isItemTypeMegaOrMini(
                        item,
                        toyboxABTestVariable,
                        item.state == IAPState.free && isUsingFreePacks
                    )
                ) {
                    if (shopItemIconImageView.visibility != View.VISIBLE) {
                        background = ContextCompat.getDrawable(
                            context, R.drawable.shop_item_shadow
                        )
                    }
                } else {
                    shopItemIconImageView.setImageDrawable(
                        ContextCompat.getDrawable(context, R.drawable.ic_sticker_new)
                    )
                    shopItemIconImageView.visibility = View.VISIBLE
                }
            }
        }

        private fun updateFavoriteBadge(item: LifeShopServerItem) {
            // The badge is touched only when favorites are on and the item is not free. Unlocked
            // items have the badge hidden, and every other state has a badge attached again on
            // each bind.
            if (isUsingFavorites && item.state != IAPState.free) {
                when (item.state) {
                    IAPState.unlocked -> {
                        removeFavoriteBadge()
                    }
                    else -> {
                        FavoriteBadge().attachFavoriteBadge(itemView as ViewGroup, item, favoriteListener)
                    }
                }
            }
        }

        /**
         * If the row has no view with this id, the safe call makes this do nothing.
         */
        private fun removeFavoriteBadge() {
            (itemView as ViewGroup).findViewById<View>(R.id.rl_favorite)?.visibility = View.GONE
        }
    }
}
