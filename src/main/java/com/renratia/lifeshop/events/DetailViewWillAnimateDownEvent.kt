/*
 * Event carrying one product id; equal events share that id.
 */
package com.renratia.lifeshop.events

data class DetailViewWillAnimateDownEvent(val productId: String)
