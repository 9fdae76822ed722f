/*
 * Carries four required non-null strings; Moshi generates its JSON adapter, and it is Java
 * Serializable.
 */
package com.renratia.lifeshop.model

import com.squareup.moshi.JsonClass

import java.io.Serializable

@JsonClass(generateAdapter = true)
data class ProfileRequest(
    val name: String,
    val email: String,
    val password: String,
    val deviceId: String
) : Serializable
