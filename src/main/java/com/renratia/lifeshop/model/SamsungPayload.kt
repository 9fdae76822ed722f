/*
 * Payload subtype carrying only the purchase identifier in purchaseId.
 */
package com.renratia.lifeshop.model

data class SamsungPayload(val purchaseId: String) : Payload()
