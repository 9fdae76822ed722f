package com.renratia.lifeshop.model

import com.squareup.moshi.JsonClass

/**
 * The receipt sent with a claim; the capitalised names are the JSON keys.
 */
@JsonClass(generateAdapter = true)
data class ProductReceipt(
    val Store: String,
    val TransactionID: String,
    val Payload: Payload
)
