package com.renratia.lifeshop.model

/**
 * Product metadata: name, type, description, content counts and related products.
 */
data class Metadata(
    val name: String,
    val type: ProductType,
    val description: String,
    val districts: Int,
    val locations: Int,
    val characters: Int,
    val templates: Int,
    val furniture: Int,
    val surfaceDesigns: Int,
    val garments: Int,
    val patterns: Int,
    val stickers: Int,
    val parentProducts: List<String> = emptyList(),
    val childProducts: List<String> = emptyList()
)
