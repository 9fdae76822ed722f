/*
 * Returns the preload jobs as a list of Deferred values, all started concurrently in the caller's
 * scope, so the caller decides whether and when to await them.
 */
package com.renratia.lifeshop.unity

import android.app.Application

import com.renratia.lifeshop.extensions.preloadImage
import com.renratia.lifeshop.model.LifeShopServerContent

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

// Starts one preload job per location image of every map item.
internal suspend fun CoroutineScope.preloadShopImages(
    shopContent: LifeShopServerContent,
    application: Application,
) = shopContent.map
  .flatMap { it.locations }
  .map { it.imageUrl }
  .map { imageUrl ->
    async {
      // Duplicate URLs are not merged, so each occurrence gets its own preload job.
      preloadImage(imageUrl, application.applicationContext)
    }
  }
