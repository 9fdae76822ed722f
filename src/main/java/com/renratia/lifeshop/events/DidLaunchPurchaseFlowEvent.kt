/*
 * A field-less event class, so only its type identifies it.
 */
package com.renratia.lifeshop.events

class DidLaunchPurchaseFlowEvent
