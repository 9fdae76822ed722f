/*
 * Holds receipt payload fields, each nullable and defaulting to null when absent.
 */
package com.renratia.lifeshop.model

data class PayloadJson(

    val receiptId: String? = null,
    val userId: String? = null,
    val isSandbox: Boolean? = null,
    val json: String? = null,
    val signature: String? = null,
    val purchaseId: String? = null
)
