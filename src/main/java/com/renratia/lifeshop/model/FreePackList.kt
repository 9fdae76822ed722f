/*
 * Serializable mutable wrapper; add appends, keeping duplicates and insertion order.
 */
package com.renratia.lifeshop.model

import java.io.Serializable

data class FreePackList(
        var freePacks : MutableList<FreePack> = mutableListOf()) : Serializable {

    fun add(freePack: FreePack) {
        freePacks.add(freePack)
    }
}
