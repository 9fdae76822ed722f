package com.renratia.lifeshop.extensions

/**
 * The store the app is built for, read from the platform string resource.
 */
enum class Platform {
    SAMSUNG,
    AMAZON,
    GOOGLE,
    MOCK
}
