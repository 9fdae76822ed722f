/*
 * Carries the new NetworkState; as a data class, events compare by state.
 */
package com.renratia.lifeshop.events

data class OnConnectionDidChangeEvent(val state: NetworkState)
