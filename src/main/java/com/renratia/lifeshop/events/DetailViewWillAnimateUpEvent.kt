/*
 * Event carrying a product id, compared by value as a data class.
 */
package com.renratia.lifeshop.events

data class DetailViewWillAnimateUpEvent(val productId: String)
