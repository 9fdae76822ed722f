/*
 * Describes a shop pack by name, type and description, with per-category item counts; the counts
 * from templates onward default to zero when not supplied.
 */
package com.renratia.lifeshop.model

import com.squareup.moshi.JsonClass

import java.io.Serializable

@JsonClass(generateAdapter = true)
data class ShopItemMetadata(
    val name: String,
    val type: PackType,
    val description: String,
    var districts: Int,
    var locations: Int,
    var characters: Int,
    var templates: Int = 0,
    var furniture: Int = 0,
    var surfaceDesigns: Int = 0,
    var garments: Int = 0,
    var patterns: Int = 0,
    var stickers: Int = 0
) : Serializable
