/*
 * Bundles one shop item's ids, purchase type and state, media, prices, info label and favourite
 * flag.
 */
package com.renratia.lifeshop.model

/**
 * Only state and isFavorited are var, so they can change in place.
 */
data class LifeShopItemModel(
    val productId: String,
    val packId: String,
    val sku: String,
    val type: IAPType,
    var state: IAPState,

    val metadata: ShopItemMetadata,
    val thumbnails: List<Media>,
    val medias: List<Media>,
    val childPacks: List<String>,
    val formattedPrice: String,
    val baselinePrice: String,
    val infoModel: InfoLabelViewModel,
    var isFavorited: Boolean
)
