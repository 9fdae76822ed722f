/*
 * Groups map entries, packs and categories parsed from server JSON.
 */
package com.renratia.lifeshop.model

import com.squareup.moshi.JsonClass
import java.io.Serializable

/**
 * Moshi generates the JSON adapter; only categories can be reassigned after parsing.
 */
@JsonClass(generateAdapter = true)
data class LifeShopServerContent(
    val map: List<ServerMapItem>,
    val packs: List<LifeShopServerItem>,
    var categories: List<LifeShopCategory>
): Serializable
