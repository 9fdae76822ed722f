/*
 * Keeps the life-server session state in one private prefs file: a hashed device id, an account
 * token, a registration flag and the store platform. requestToken looks for a token in the prefs,
 * then in other life apps through LocalDataManager, and otherwise creates a server account keyed
 * by the hashed device id, storing and propagating the new token. registerInCloud needs a token
 * from requestToken before calling registerStandalone, and on failure can refresh the token and
 * retry once. getStoredCurrentPlatform reads the stored platform, rewrites older spellings, and
 * falls back to detecting the platform and storing it.
 */
package com.renratia.lifeshop.unity

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.provider.Settings
import com.renratia.lifeshop.ShopMode
import com.renratia.lifeshop.extensions.Platform
import com.renratia.lifeshop.extensions.getCurrentTocaPlatform
import com.renratia.lifeshop.model.Failure
import com.renratia.lifeshop.model.ILifeService
import com.renratia.lifeshop.model.LifeServiceFactory
import com.renratia.lifeshop.model.LocalDataManager
import com.renratia.lifeshop.model.Success
import com.renratia.lifeshop.utils.logDebug
import java.security.MessageDigest
import retrofit2.HttpException

public const val TAG: String = "com.renratia.life.API"

/**
 * Every key below lives in this single prefs file, which getLifePrefs opens in private mode.
 */
public const val LIFE_SERVER_PREFS: String = "lifeserver"
public const val LIFE_SERVER_ACCOUNTID_KEY: String = "lifeserver_accountid"
public const val LIFE_SERVER_TOKEN_KEY: String = "lifeserver_token"
public const val LIFE_SERVER_WORLDVERSION_KEY: String = "com.renratia.world.version"
public const val LIFE_SERVER_DEVICEID: String = "lifeserver_device"
public const val LIFE_SERVER_URL_KEY: String = "lifeserver_url"
public const val LIFE_SERVER_HAS_REGISTERED: String = "lifeserver_hasregistered_on_server"
public const val PREFS_PLATFORM_KEY: String = "life_platform"

// Returns a SHA1 hex of the Android id, generated once and then kept in the prefs.
@SuppressLint("HardwareIds")
public fun obscureDeviceId(context: Context) : String {

    val prefs = getLifePrefs(context)

    // Attempt to return stored id
    var hex = prefs.getString(LIFE_SERVER_DEVICEID, "") ?: ""
    if (hex.isNotEmpty()){
        return prefs.getString(LIFE_SERVER_DEVICEID, "") ?: ""
    }

    // Generate stored id
    val deviceId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)

    val messageDigest = MessageDigest.getInstance("SHA1")
    messageDigest.reset()
    messageDigest.update(deviceId.toByteArray())
    // Each byte is masked to 0..255 and offset by 0x100 so it always has three hex digits, and
    // dropping the first leaves a zero-padded pair; for example byte 0x0a gives 0x10a, then "10a",
    // then "0a". The 20-byte SHA1 digest therefore yields 40 characters, appended to the empty
    // stored value.
    for (b in messageDigest.digest())
        hex += Integer.toString((b.toInt() and 0xff) + 0x100, 16).substring(1)

    // Storing the hash lets later calls return the same id without reading the Android id again.
    prefs.edit().putString(LIFE_SERVER_DEVICEID, hex).apply()
    return hex
}

/**
 * Returns a token, or an empty string when none is stored, found or created; forceRefresh skips
 * both lookups and always asks the server for a new account.
 */
public suspend fun requestToken(context: Application, forceRefresh: Boolean = false) : String {
    logDebug(TAG, "requestToken(context, $forceRefresh)")

    val localDataManager = LocalDataManager.getInstance(context)

    if (!forceRefresh) {

        logDebug(TAG, "requestToken() -> Looking for token in private storage")

        // Try to read a stored token from the prefs file
        val prefs = getLifePrefs(context)

        var token = prefs.getString(LIFE_SERVER_TOKEN_KEY, "") ?: ""
        if (token.isNotEmpty()){
            return token
        }

        logDebug(TAG, "requestToken() -> Looking for token in other life apps")

        // Try to read a stored token from another life app
        token = localDataManager.getTokenFromLocalOrOtherApps()
        if (token.isNotEmpty()){
            // Copying the borrowed token into this app's prefs lets the next call return it from
            // the first lookup.
            prefs.edit().putString(LIFE_SERVER_TOKEN_KEY, token).commit()
            return token
        }

    }

    val service = LifeServiceFactory.getLifeService(context, ShopMode.PRODUCTION)

    val deviceId = obscureDeviceId(context)

    // Only the hashed device id is passed; the other three arguments are empty.
    val result = service.createAccount("", "", "", deviceId)
    when (result) {
        is Success -> {
            // Attempt to store the token we got from the server result
            if (result.data.token.isNotEmpty()){
                val prefs = getLifePrefs(context)
                prefs.edit().putString(LIFE_SERVER_TOKEN_KEY, result.data.token).apply()

                // Store token for all Life apps on the device
                localDataManager.setAndPropagateToken(result.data.token)

                return result.data.token
            }
        }
        is Failure -> {
            logDebug(TAG, "Failed to create account: ${result.exception.message}")
        }
    }

    // Reached on Failure or on a Success without a token; callers treat the empty string as having
    // no token.
    return ""
}

public fun getLifeBaseUrl(context: Context) : String {
    // getIdentifier returns 0 when no string resource has this name, and getString then throws
    // Resources.NotFoundException.
    val identifier = context.resources.getIdentifier(LIFE_SERVER_URL_KEY, "string", context.packageName)
    return context.resources.getString(identifier)
}

public fun getLifePrefs(context: Context) : SharedPreferences {
    return context.getSharedPreferences(LIFE_SERVER_PREFS, Context.MODE_PRIVATE)
}

/**
 * Returns true only when the server accepts the standalone registration, which also sets the
 * registered flag in the prefs.
 */
public suspend fun registerInCloud(app: Application, bundleId: String = app.packageName,
                                   retryOnUnauthorized: Boolean = false)
        : Boolean {

    val BASE_URL = getLifeBaseUrl(app)

    val registerUrl = "$BASE_URL/products/standalone"
    val json = "{ \"applicationId\": \"com.renratia.tocalifeworld\", \"productId\":" +
            " \"$bundleId\", \"store\": \"toca\"}"

    // The token is used here only to check that a session exists before the service call.
    val token = requestToken(app)

    if (token.isEmpty()) {
        logDebug(TAG, "Failed to login to service. Have no token, aborting request.")
        return false
    }

    val service: ILifeService = LifeServiceFactory.getLifeService(app, ShopMode.PRODUCTION)
    val response = service.registerStandalone(bundleId)
    return when (response) {
        is Success -> {
            val prefs = getLifePrefs(app)
            prefs.edit().putBoolean(LIFE_SERVER_HAS_REGISTERED, true).apply()
            true
        }
        is Failure -> {
            // The nested call passes false, so at most one extra attempt is made, and its result
            // is this call's.
            if (retryOnUnauthorized) {
                // An unauthorized token is replaced by a new account's before the retry uses it.
                if ((response.exception.cause as? HttpException)?.code() == 401) {
                    requestToken(app, true)
                }
                // Try again one more time to ensure we were unauthorized and not some other bug.
                return registerInCloud(app, bundleId, false)
            }
            false
        }
    }
}

private fun setStoredCurrentPlatform(context: Context, platform: String) {
    val prefs = getLifePrefs(context)
    prefs.edit().putString(PREFS_PLATFORM_KEY, platform).apply()
}

/**
 * Returns the stored platform, or detects and stores one when the value is empty or cannot be
 * parsed.
 */
private fun getStoredCurrentPlatform(context: Context) : Platform {

    // Try to retrieve stored platform
    val prefs = getLifePrefs(context)
    val platform = prefs.getString(PREFS_PLATFORM_KEY, "") ?: ""

    if (platform.isNotEmpty()) {
        try {
            // Support migration of old formatting
            when (prefs.getString(PREFS_PLATFORM_KEY, "")) {
                "Kindle" -> {
                    val out = Platform.AMAZON
                    setStoredCurrentPlatform(context, out.toString())
                    return out
                }
                "GooglePlay" -> {
                    val out = Platform.GOOGLE
                    setStoredCurrentPlatform(context, out.toString())
                    return out
                }
                "SamsungStore" -> {
                    val out = Platform.SAMSUNG
                    setStoredCurrentPlatform(context, out.toString())
                    return out
                }
            }

            // valueOf throws IllegalArgumentException for an unknown name, which the catch below
            // turns into a fresh detection.
            return Platform.valueOf(platform)
        } catch (e: Exception) {
            logDebug(TAG, "Failed to parse platform")
        }
    }

    // Reached when nothing is stored or parsing failed; the detected platform is stored for later
    // calls.
    val newPlatform = getCurrentTocaPlatform(context)
    setStoredCurrentPlatform(context, newPlatform.toString())
    return newPlatform
}
