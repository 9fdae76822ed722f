package com.renratia.lifeshop.events

import com.renratia.lifeshop.model.PackType

/**
 * x and y are the tapped location's window coordinates, where the detail transition starts.
 */
data class MapItemClickedEvent(val packId: String, val type: PackType, val x: Float, val y: Float)
