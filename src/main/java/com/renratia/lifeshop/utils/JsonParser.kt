package com.renratia.lifeshop.utils

import com.renratia.lifeshop.model.PayloadJsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory

/**
 * The shop's Moshi. Classes marked @JsonClass use their generated *JsonAdapter; other Kotlin
 * classes fall back to reflection, which comes last.
 */
val jsonparser: Moshi = Moshi.Builder()
    .add(PayloadJsonAdapter)
    .addLast(KotlinJsonAdapterFactory())
    .build()
