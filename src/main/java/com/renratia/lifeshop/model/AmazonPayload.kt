/*
 * Amazon purchase payload; isSandbox defaults to false when omitted.
 */
package com.renratia.lifeshop.model

data class AmazonPayload(val receiptId: String, val userId: String, val isSandbox: Boolean = false) : Payload()
