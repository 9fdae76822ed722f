package com.renratia.lifeshop.unity

import com.renratia.lifeshop.utils.logWarning
import com.unity3d.player.UnityPlayer

import kotlinx.coroutines.runBlocking

internal suspend fun registerShopToken(): Any? {
  // The token is fetched blocking; only the cloud registration suspends.
  val token = runBlocking { requestToken(UnityPlayer.currentActivity.application) }
  if (token.isEmpty()) {
    logWarning(
      TocaLifeShopNativeBridge.TAG,
      "register() -> Cannot register, failed to get valid token. Token was empty."
    )
    // An empty token returns Unit, not null, so a non-null result does not prove that registration
    // happened.
    return Unit
  }
  return registerInCloud(
    app = UnityPlayer.currentActivity.application,
    retryOnUnauthorized = true,
  )
}
