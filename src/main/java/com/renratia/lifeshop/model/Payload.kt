package com.renratia.lifeshop.model

import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson

/**
 * The store specific part of a receipt: GooglePayload, SamsungPayload or AmazonPayload.
 */
open class Payload

/**
 * Reads and writes a Payload through the flat PayloadJson form. Reading picks the store by the
 * keys present: purchaseId is Samsung, receiptId is Amazon, anything else Google.
 */
object PayloadJsonAdapter {
    @ToJson
    fun toJson(payload: Payload): PayloadJson = when (payload) {
        is GooglePayload -> PayloadJson(json = payload.json, signature = payload.signature)
        is SamsungPayload -> PayloadJson(purchaseId = payload.purchaseId)
        is AmazonPayload -> PayloadJson(receiptId = payload.receiptId, userId = payload.userId, isSandbox = payload.isSandbox)
        else -> PayloadJson()
    }

    @FromJson
    fun fromJson(json: PayloadJson): Payload = when {
        json.purchaseId != null -> SamsungPayload(json.purchaseId)
        json.receiptId != null -> AmazonPayload(json.receiptId, json.userId ?: "", json.isSandbox ?: false)
        else -> GooglePayload(json.json ?: "", json.signature ?: "")
    }
}
