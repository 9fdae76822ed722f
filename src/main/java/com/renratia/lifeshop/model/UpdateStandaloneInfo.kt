/*
 * Immutable holder of two names and two integer icon values, compared by value.
 */
package com.renratia.lifeshop.model

data class UpdateStandaloneInfo(
    val packageName: String,
    val appName: String,
    val appIcon: Int,
    val updateAppIcon: Int
)
