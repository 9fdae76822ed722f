/*
 * Which error dialog applies, with NONE meaning none: offline, store unavailable, unknown error or
 * purchase error.
 */
package com.renratia.lifeshop.shop.dialogs

enum class DialogType {
    NONE,
    OFFLINE,
    STORE_UNAVAILABLE,
    UNKNOWN_ERROR,
    PURCHASE_ERROR
}
