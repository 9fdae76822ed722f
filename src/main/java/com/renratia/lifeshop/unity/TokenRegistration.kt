package com.renratia.lifeshop.unity

import com.renratia.lifeshop.utils.logWarning
import com.unity3d.player.UnityPlayer

internal suspend fun registerShopToken(): Any? {
  // Fetching the token and the cloud registration both suspend, so the calling thread is not blocked.
  val token = requestToken(UnityPlayer.currentActivity.application)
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
