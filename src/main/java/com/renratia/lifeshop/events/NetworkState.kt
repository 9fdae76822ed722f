/*
 * Whether the network is gone or available, as connection events report it.
 */
package com.renratia.lifeshop.events

enum class NetworkState {
    NETWORK_GONE,
    NETWORK_OK
}
