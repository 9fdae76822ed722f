package com.renratia.lifeshop.iap

import com.renratia.lifeshop.model.Payload

/**
 * A store purchase. orderId is the store's receipt id (Amazon receipt id, Samsung purchase id).
 */
data class PurchaseData(
    val orderId: String,
    val productId: String,
    val sku: String = "",
    val purchaseTime: Long,
    val purchaseToken: String,
    val purchaseState: PurchaseState,
    val packageName: String = "",
    val developerPayload: String = "",
    val originalJson: String,
    val signature: String = "",
    val payload: Payload,
    val fulfilled: Boolean = false,
    val isRestored: Boolean = false,
    val isConsumable: Boolean = false
)
