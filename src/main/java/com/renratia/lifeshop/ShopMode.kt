package com.renratia.lifeshop

/**
 * The life server environment the shop talks to; MOCK reads canned data and talks to no server.
 * Stored in prefs and bundles by name.
 */
enum class ShopMode {
    PRODUCTION,
    DEVELOP,
    STAGE,
    GROWTH,
    MOCK
}
