package com.renratia

import android.content.Context

/**
 * Calls the game makes into the native side.
 */
object NativeBridge {

    /**
     * The remote configuration JSON, read from the RemoteConfiguration.json asset.
     */
    @JvmStatic
    fun GetRemoteConfigs(context: Context): String {
        return context.assets.open("RemoteConfiguration.json").bufferedReader().use { it.readText() }
    }
}
