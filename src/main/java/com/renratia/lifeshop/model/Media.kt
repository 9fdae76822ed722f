package com.renratia.lifeshop.model

import java.io.Serializable

/**
 * A media item with its type, location and display settings.
 */
data class Media(
    val id: Int,
    val type: MediaType,
    var url: String,
    val heightRatio: Float = 0.7f,
    val backgroundColor: String = "#ffffff"
) : Serializable
