/*
 * Holds one shop pack's identifiers, type, state, metadata, media and ordering values, and Moshi
 * parses it from JSON; the mutable fields with defaults (prices, info model, new and favorite
 * flags) can be set after parsing.
 */
package com.renratia.lifeshop.model

import com.squareup.moshi.JsonClass
import java.io.Serializable

/**
 * Moshi generates the adapter at compile time; JSON missing a defaulted property keeps its default
 * value.
 */
@JsonClass(generateAdapter = true)
data class LifeShopServerItem(
    val packId: String,
    var productId: String,
    val sku: String,
    val baselineSku: String,
    val type: IAPType,
    var state: IAPState,
    val metadata: ShopItemMetadata,
    val childPacks: List<String>,
    val medias: List<Media>,
    val thumbnails: List<Media>,
    val requiredVersion: Int,
    val priority: Int,
    var formattedPrice: String = "",
    var baselinePrice: String = "",
    var infoModel: InfoLabelViewModel = InfoLabelViewModel(0, 0, 0, 0, 0, 0, 0, 0, 0),
    var isNewPack: Boolean = false,
    var isFavorited: Boolean = false
) : Serializable
