/*
 * Carries a platform and version pair, which Moshi serializes through a generated adapter.
 */
package com.renratia.lifeshop.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class VersionRequest(
    val platform: String,
    val version: String
)
