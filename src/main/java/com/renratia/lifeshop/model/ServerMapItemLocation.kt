/*
 * Positions a pack's image at x,y, optionally on a page, with a price tag.
 */
package com.renratia.lifeshop.model

import java.io.Serializable

data class ServerMapItemLocation(
    val packId: String,
    var imageUrl: String,
    val x: Float,
    val y: Float,
    val page: Int?,
    val pricetag: MapPriceTag
) : Serializable
