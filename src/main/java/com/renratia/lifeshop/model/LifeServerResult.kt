package com.renratia.lifeshop.model

/**
 * What every ILifeService call returns: the answer, or the exception that stopped it.
 */
sealed class LifeServerResult<out T>

data class Success<out T>(val data: T) : LifeServerResult<T>()

data class Failure(val exception: Exception) : LifeServerResult<Nothing>()
