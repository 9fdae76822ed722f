package com.renratia.lifeshop.model

/**
 * productId is the standalone app's package name.
 */
data class RegisterStandaloneRequest(
    val productId: String,
    val applicationId: String = "com.renratia.tocalifeworld",
    val store: String = "toca"
)
