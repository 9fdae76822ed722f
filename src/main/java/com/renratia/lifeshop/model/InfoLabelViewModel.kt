/*
 * Holds nine counts and adds two instances field by field with +. The first three counts are
 * required, and the last six default to zero.
 */
package com.renratia.lifeshop.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class InfoLabelViewModel(
    val districts: Int,
    val locations: Int,
    val characters: Int,

    var templates: Int = 0,
    var furniture: Int = 0,
    var surfaceDesigns: Int = 0,
    var garments: Int = 0,
    var patterns: Int = 0,
    var stickers: Int = 0
) {
    /**
     * Builds a new instance from field-wise sums and leaves both operands as they were. Sums wrap
     * on overflow, so Int.MAX_VALUE + 1 becomes Int.MIN_VALUE.
     */
    operator fun plus(other: InfoLabelViewModel): InfoLabelViewModel {
        return InfoLabelViewModel(
            districts + other.districts,
            locations + other.locations,
            characters + other.characters,
            templates + other.templates,
            furniture + other.furniture,
            surfaceDesigns + other.surfaceDesigns,
            garments + other.garments,
            patterns + other.patterns,
            stickers + other.stickers
        )
    }
}
