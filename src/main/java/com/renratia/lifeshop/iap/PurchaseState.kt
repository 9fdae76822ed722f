/*
 * The states a store purchase can be in.
 */
package com.renratia.lifeshop.iap

enum class PurchaseState {
    PURCHASED,
    PENDING,
    UNKNOWN,
    CANCELED
}
