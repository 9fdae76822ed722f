/*
 * Serializable set of shop display options; all have defaults, so ShopUIConfiguration() turns
 * every flag off.
 */
package com.renratia.lifeshop.model

import java.io.Serializable

data class ShopUIConfiguration(
        val buyButtonColor: String = "#0BA85B",
        val pdpPriceOnBuyButton: Boolean = false,
        val showFreePacks: Boolean = false,
        val carouselShowToyboxStyle: Boolean = false,
        val wishlist: Boolean = false,
        val mapHideIPadPackPrice: Boolean = false) : Serializable
