/*
 * Bundles a required sku and ProductReceipt with an optional productId and an applicationId
 * defaulting to a fixed value.
 */
package com.renratia.lifeshop.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class RegisterProductRequest(
    @Json(name = "productId") val productId: String? = null,
    @Json(name = "sku") val sku: String,
    @Json(name = "receipt") val receipt: ProductReceipt,
    @Json(name = "applicationId") val applicationId: String = "com.renratia.tocalifeworld"

)
