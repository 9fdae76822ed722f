/*
 * Serializable, value-compared position and whole-number rotation for a price tag.
 */
package com.renratia.lifeshop.model

import java.io.Serializable

data class MapPriceTag(
    val x: Float,
    val y: Float,
    val rotation: Int
) : Serializable
