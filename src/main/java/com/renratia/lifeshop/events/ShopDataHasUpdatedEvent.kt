/*
 * Signals that shop data changed; flag is true when built without arguments.
 */
package com.renratia.lifeshop.events

data class ShopDataHasUpdatedEvent(val flag: Boolean = true)
