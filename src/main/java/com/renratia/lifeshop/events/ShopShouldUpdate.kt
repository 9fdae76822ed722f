/*
 * Carries one Boolean flag with the update request; it has no default value.
 */
package com.renratia.lifeshop.events

data class ShopShouldUpdate(val flag: Boolean)
