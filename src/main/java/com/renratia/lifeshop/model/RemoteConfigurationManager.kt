package com.renratia.lifeshop.model

import com.renratia.lifeshop.utils.jsonparser

/**
 * The remote configuration the game hands over at start. Until initialize gets a configuration
 * every list is empty and every flag off.
 */
object RemoteConfigurationManager {
    private var configuration = RemoteConfiguration()

    /**
     * A null json keeps the current configuration; a malformed one throws and keeps it too.
     */
    fun initialize(json: String?) {
        configuration = jsonparser.adapter(RemoteConfiguration::class.java).fromJson(json ?: return) ?: return
    }

    val freePacks: List<FreePack>
        get() = configuration.shopConfiguration?.freePacks ?: emptyList()

    val hiddenPacks: List<String>
        get() = configuration.shopConfiguration?.hiddenPacks ?: emptyList()

    val newPacks: List<String>
        get() = configuration.shopConfiguration?.newPacks ?: emptyList()

    val isUsingFavorites: Boolean
        get() = configuration.shopUIConfiguration?.wishlist ?: false

    val isUsingFreePacks: Boolean
        get() = configuration.shopUIConfiguration?.showFreePacks ?: false

    val carouselShowToyboxStyle: Boolean
        get() = configuration.shopUIConfiguration?.carouselShowToyboxStyle ?: false

    val pdpPriceOnBuyButton: Boolean
        get() = configuration.shopUIConfiguration?.pdpPriceOnBuyButton ?: false
}
