/*
 * Carries a platform, a version and three flags (updateExists, lockApp and lockStore), serialized
 * by Moshi.
 */
package com.renratia.lifeshop.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class VersionResponse(
    val platform: String,
    val version: String,
    val updateExists: Boolean,
    val lockApp: Boolean,
    val lockStore: Boolean
)
