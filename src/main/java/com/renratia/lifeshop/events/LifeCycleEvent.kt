package com.renratia.lifeshop.events

/**
 * Posted by ShopActivity so the IAP managers can follow its lifecycle.
 */
data class LifeCycleEvent(val state: LifeCycleState)
