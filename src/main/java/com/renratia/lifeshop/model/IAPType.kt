package com.renratia.lifeshop.model

/**
 * How the store sells a pack.
 */
enum class IAPType {
    nonconsumable,
    consumable
}
