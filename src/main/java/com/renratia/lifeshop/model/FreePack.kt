/*
 * Serializable pack record pairing a pack id with its scene and content lists.
 */
package com.renratia.lifeshop.model

import java.io.Serializable

data class FreePack(
        val packId: String,
        val scenes: List<String>,
        val content: List<String>) : Serializable {
}
