package com.renratia.lifeshop.iap

data class IAPProductInfo(
    val sku: String,
    val name: String,
    val description: String,
    val price: Price,
    val imageUrl: String = ""
)

/**
 * priceFormatted is the store's display string, e.g. "$0.99".
 */
data class Price(
    val priceAmount: Long,
    val priceCurrencyCode: String,
    val priceFormatted: String
)
