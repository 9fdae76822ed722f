/*
 * Holds two string lists serialized by Moshi, and merges responses by appending the lists.
 */
package com.renratia.lifeshop.model

import com.squareup.moshi.JsonClass

import java.io.Serializable

@JsonClass(generateAdapter = true)
data class ScenesResponse(
    val scenes: List<String>,
    val content: List<String>
) : Serializable {

    operator fun plus(response: ScenesResponse) = ScenesResponse(scenes + response.scenes, content + response.content)

    /**
     * True if either list has entries; only both being empty gives false.
     */
    fun isNotEmpty() = scenes.isNotEmpty() || content.isNotEmpty()
}
