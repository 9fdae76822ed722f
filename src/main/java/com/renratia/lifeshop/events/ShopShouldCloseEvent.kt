/*
 * Asks for the shop to close, carrying whether there are updates.
 */
package com.renratia.lifeshop.events

data class ShopShouldCloseEvent(val hasUpdates: Boolean)
