/*
 * Data holder pairing a pack's map coordinates, image, price and state with its price-tag
 * placement.
 */
package com.renratia.lifeshop.model

data class MapLocationModel(
    val packId: String,
    val packType: PackType,
    val imageUrl: String,
    val x: Float,
    val y: Float,
    val formattedPrice: String,
    val page: Int?,
    val state: IAPState,
    val pricetag: MapPriceTag
)
