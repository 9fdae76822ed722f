package com.renratia.lifeshop.iap

/**
 * The Amazon user: market is the marketplace code (e.g. "US", "DE").
 */
data class UserData(val market: String, val userId: String)
