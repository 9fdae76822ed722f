/*
 * Carries whether the shop start succeeded, held in one Boolean field.
 */
package com.renratia.lifeshop.events

data class OnShopStartedEvent(val success: Boolean)
