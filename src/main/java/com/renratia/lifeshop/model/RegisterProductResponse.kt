/*
 * Response fields packId, scenes and content, converted by a Moshi adapter.
 */
package com.renratia.lifeshop.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class RegisterProductResponse(
        val packId: String,
        val scenes: List<String>,
        val content: List<String>
)
