/*
 * Carries whether the shop load succeeded, in a single Boolean named success.
 */
package com.renratia.lifeshop.events

data class OnShopDidLoadEvent(val success: Boolean)
