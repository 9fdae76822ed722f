/*
 * A field-less event class; only its type carries any meaning.
 */
package com.renratia.lifeshop.events

class WillLaunchPurchaseFlowEvent
