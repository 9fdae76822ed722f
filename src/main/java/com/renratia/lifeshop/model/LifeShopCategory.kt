/*
 * A named category holding a list of item strings, serializable both as JSON and through
 * java.io.Serializable.
 */
package com.renratia.lifeshop.model

import com.squareup.moshi.JsonClass
import java.io.Serializable

@JsonClass(generateAdapter = true)
data class LifeShopCategory(val name: String, val items: List<String>) : Serializable
