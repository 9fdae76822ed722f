package com.renratia.lifeshop.model

import java.io.Serializable

/**
 * One map of the shop carousel. The background shows active once every location on it is
 * unlocked, inactive before that.
 */
data class ServerMapItem(
    val packId: String,
    val displayName: String,
    val background: Background,
    val locations: List<ServerMapItemLocation>
) : Serializable {
    data class Background(val active: String, val inactive: String) : Serializable
}
