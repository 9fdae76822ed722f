@file:JvmName("LifeRepositoryKt")

package com.renratia.lifeshop.model

import java.io.IOException

/**
 * Any Exception from call becomes a Failure wrapping an IOException with errorMessage.
 */
suspend fun <T> safeApiCall(
  call: suspend () -> LifeServerResult<T>, errorMessage: String
): LifeServerResult<T> {
    return try {
      call()
    } catch (e: Exception) {
        Failure(IOException(errorMessage, e))
    }
}
