package com.renratia.lifeshop.events

/**
 * Posted sticky once a parental check allows the purchase flow to start.
 */
class LaunchPurchaseFlowEvent
