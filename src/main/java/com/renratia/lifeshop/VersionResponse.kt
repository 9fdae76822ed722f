package com.renratia.lifeshop

/**
 * Outcome of ShopActivity.checkVersion (not the server's model.VersionResponse).
 */
enum class VersionResponse {
    UNKNOWN_ERROR,
    WRONG_VERSION,
    CORRECT_VERSION,
    NETWORK_ERROR
}
