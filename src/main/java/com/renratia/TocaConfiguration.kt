package com.renratia

import android.content.Context
import com.renratia.utils.ResourceUtil

/**
 * Build configuration of the host app. The platform comes from the `platform` string resource,
 * whose value is the name of a Platform constant; until init runs it is Mock.
 */
object TocaConfiguration {

    // Placeholder: the app's Base64 RSA public key from the Play Console goes here.
    const val GOOGLE_PLAY_LICENSE_KEY = "GOOGLE_PLAY_LICENSE_KEY_PLACEHOLDER"

    enum class Platform { GooglePlay, Kindle, SamsungStore, Mock }

    var platform = Platform.Mock
        private set

    fun init(context: Context) {
        platform = Platform.valueOf(ResourceUtil.getResourceString(context, "platform"))
    }
}
