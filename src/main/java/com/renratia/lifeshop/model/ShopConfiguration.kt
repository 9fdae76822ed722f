/*
 * Lists of hidden, new and free packs; each defaults to empty but may be null.
 */
package com.renratia.lifeshop.model

import java.io.Serializable

data class ShopConfiguration(
    val hiddenPacks: List<String>? = emptyList(),
    val newPacks: List<String>? = emptyList(),
    val freePacks: List<FreePack>? = emptyList()
) : Serializable
