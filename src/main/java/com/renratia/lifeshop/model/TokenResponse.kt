/*
 * Holds one token string; Moshi reads it through TokenResponseJsonAdapter.
 */
package com.renratia.lifeshop.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class TokenResponse(val token: String)
