package com.renratia.lifeshop.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import java.io.Serializable

/**
 * Consolidation of remote settings.
 */
@JsonClass(generateAdapter = true)
data class RemoteConfiguration(
        @Json(name = "SHOP_CONFIGURATION") val shopConfiguration: ShopConfiguration? = null,
        @Json(name = "SHOP_UI_CONFIGURATION") val shopUIConfiguration: ShopUIConfiguration? = null,
        @Json(name = "SHOP_AB_TEST_CONFIGURATION") val shopABTestConfiguration: ShopABTestConfiguration? = null
) : Serializable
