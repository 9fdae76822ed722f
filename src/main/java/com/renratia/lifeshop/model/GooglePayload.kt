/*
 * Google purchase payload carrying the raw purchase JSON and its signature.
 */
package com.renratia.lifeshop.model

data class GooglePayload(val json: String, val signature: String) : Payload()
