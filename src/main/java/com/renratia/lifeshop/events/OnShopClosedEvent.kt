/*
 * Carries one Boolean, hasUpdates, alongside a shop-closed notification.
 */
package com.renratia.lifeshop.events

data class OnShopClosedEvent(val hasUpdates:Boolean)
