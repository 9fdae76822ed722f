/*
 * Outcome of a connection check: no internet, server down, or success.
 */
package com.renratia.lifeshop.network

enum class ConnectionResult {
    NoInternet,
    ServerDown,
    Success
}
