/*
 * Rebuilds this object so each value becomes a nested JSON object parsed from that value's string
 * form, then serializes the result.
 */
package com.renratia.lifeshop.extensions

import org.json.JSONObject

fun JSONObject.toValidJSON() : String {
    val result = JSONObject()
    try {
        val keysSequence = this.keys()
        keysSequence.forEach { key ->
            val valueString = this.get(key).toString()
            try {
                val jsonObject = JSONObject(valueString)
                result.put(key, jsonObject)
            } catch (error : Exception) {
                // Numbers, arrays and non-JSON strings end up here as empty objects.
                result.put(key, JSONObject())
            }
        }
    } catch (error : Exception) {}

    return result.toString()
}
