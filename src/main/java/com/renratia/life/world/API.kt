/*
 * Manages the app's account with the life server: it keeps a hashed device id, an auth token, a
 * registration flag and the platform name in one private SharedPreferences file, and it talks to
 * the server over HTTP. A token comes first from local prefs, then from WorldNativeBridge, and
 * only then from creating a new account. registerInCloud depends on requestToken, and requestToken
 * depends on obscureDeviceId. All three call getLifeBaseUrl, which reads the server URL from a
 * resource string. The network calls block the calling thread.
 */
package com.renratia.life.world

import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.provider.Settings
import android.util.Log

import com.renratia.Logging
import com.renratia.TocaConfiguration
import com.renratia.utils.ResourceUtil

import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL
import java.security.MessageDigest

import kotlinx.coroutines.runBlocking

import org.apache.http.HttpResponse
import org.apache.http.client.methods.HttpPost
import org.apache.http.entity.StringEntity
import org.apache.http.impl.client.BasicResponseHandler
import org.apache.http.impl.client.DefaultHttpClient
import org.json.JSONObject

const val TAG = "com.renratia.life.API"

const val LIFE_SERVER_PREFS = "lifeserver"
const val LIFE_SERVER_TOKEN_KEY = "lifeserver_token"
const val LIFE_SERVER_URL_KEY = "lifeserver_url"
const val LIFE_SERVER_WORLDVERSION_KEY = "com.renratia.world.version"
const val LIFE_SERVER_ACCOUNTID_KEY = "lifeserver_accountid"
const val LIFE_SERVER_HAS_REGISTERED = "lifeserver_hasregistered_on_server"
const val LIFE_SERVER_DEVICEID = "lifeserver_device"
const val PREFS_PLATFORM_KEY = "life_platform"

/**
 * Every reader and writer in this file goes through this one prefs file, so the token, device id,
 * registration flag and platform share the same store.
 */
fun getLifePrefs(context: Context) : SharedPreferences {
    return context.getSharedPreferences(LIFE_SERVER_PREFS, Context.MODE_PRIVATE)
}

fun log(tag: String, msg: String) = Logging.log(tag, msg)

/**
 * Returns the cached id when one is stored; otherwise it hashes ANDROID_ID with SHA1, hex-encodes
 * the digest and caches the result, so later calls return the same value without hashing again.
 */
fun obscureDeviceId(context: Context) : String {
    val sharedPreferences = getLifePrefs(context)
    var deviceIdObfuscated = ""

    if(sharedPreferences.getString(LIFE_SERVER_DEVICEID, "").isNotEmpty()){
        deviceIdObfuscated = sharedPreferences.getString(LIFE_SERVER_DEVICEID, "")
        return deviceIdObfuscated
    }

    val deviceId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)

    val msgDigester = MessageDigest.getInstance("SHA1")
    msgDigester.reset()
    msgDigester.update(deviceId.toByteArray())

    // Hex-encode the SHA1 digest, two digits per byte
    for(byte in msgDigester.digest()){
        // For byte 0x0A, 0x100 + 10 is 266, which is "10a" in hex, and dropping the first
        // character leaves "0a".
        deviceIdObfuscated += (0x100 + (byte.toInt() and 0xff)).toString(16).substring(1)
    }

    sharedPreferences.edit().putString(LIFE_SERVER_DEVICEID, deviceIdObfuscated).apply()

    return deviceIdObfuscated
}

/**
 * Looks up a token in three steps and returns at the first one that gives a non-empty value:
 * private prefs, then WorldNativeBridge, then a new account created at the server. An empty string
 * is returned when every step fails.
 */
fun requestToken(context: Context, forceRefresh: Boolean = false) : String {
    log(tag = TAG, msg = "requestToken(context, $forceRefresh)")

    var token = ""

    // With forceRefresh true, both cached sources are skipped and a new account is always
    // requested.
    if(!forceRefresh) {
        log(tag = TAG, msg = "requestToken() -> Looking for token in private storage")
        token = getLifePrefs(context).getString(LIFE_SERVER_TOKEN_KEY, "")
        if (token.isNotEmpty()) {
            //we already have a token. Skip the rest of this section immediately
            return token
        }
        log(tag = TAG, msg = "requestToken() -> Looking for token in other life apps")
        token = WorldNativeBridge.getTokenWithContext(context)
        if (token.isNotEmpty()) {
            // commit writes synchronously, so the bridged token is in prefs before this call
            // returns.
            getLifePrefs(context)
                .edit()
                .putString(LIFE_SERVER_TOKEN_KEY, token)
                .commit()
            return token
        }
    }

    val endPoint = "${getLifeBaseUrl(context)}/accounts"
    log(tag = TAG, msg = "requestToken() -> No token found, creating new account at $endPoint.")
    // The account is tied to the device only through the hashed id; the name, password and email
    // are fixed values.
    val json = "{ \"name\": \"Default\", \"password\": \"\", \"email\": \"\", \"deviceId\": \"${obscureDeviceId(context)}\" }"
    val post = HttpPost(endPoint)
    val entity = StringEntity(json, "UTF-8")
    entity.setContentType("application/json")
    post.entity = entity
    // A server that cannot be reached counts as no response, so the documented "" comes back.
    val response: HttpResponse? = try { DefaultHttpClient().execute(post) } catch (ex: Exception) { null }

    if(response == null){
        log(msg = "Null response when requesting token from server.", tag = TAG)
    } else {
        if (response.statusLine.statusCode == 200) {
            log(msg = "Ok response from server. Will handle token.", tag = TAG)
            try {
                // A missing "token" field or a non-string value throws here and is caught, so
                // token stays empty.
                token = JSONObject(BasicResponseHandler().handleResponse(response)).get("token") as String
            } catch (ex: Exception) {
                log(msg = "An exception was thrown when token was fetched: ${ex.message}", tag = TAG)
            }
        } else {
            log(msg = "Unexpected response code when fetching token. Status code: ${response.statusLine.statusCode} (${response.statusLine.reasonPhrase})", tag = TAG)
        }
    }

    // Only a non-empty token is stored, so a failed request leaves any earlier cached value in
    // place.
    if(token.isNotEmpty()){
        log(msg = "Storing token in private prefs.", tag = TAG)

        getLifePrefs(context).edit().putString(LIFE_SERVER_TOKEN_KEY, token).apply()
        // The new token is also handed to the bridge, which is the same source the lookup step
        // reads from.
        WorldNativeBridge.setTokenWithContext(token, context)
    }

    return token
}

/**
 * Posts this product to the standalone products endpoint with a bearer token. It returns true only
 * on a 200, which also sets the registered flag in prefs.
 */
fun registerInCloud(context: Context, bundleId : String = context.packageName, retryOnUnauthorized : Boolean = false) : Boolean {
    log(tag = TAG, msg =  "registerInCloud(context, $bundleId, $retryOnUnauthorized)")
    val endPoint = "${getLifeBaseUrl(context)}/products/standalone"
    val json = "{ \"applicationId\": \"com.renratia.tocalifeworld\", \"productId\": \"$bundleId\", \"store\": \"toca\"}"
    // requestToken is not a suspend function, so runBlocking just runs it on the current thread
    // and returns its result.
    val token = runBlocking { requestToken(context) }

    if(token.isEmpty()){
        Logging.log(TAG, "Failed to login to service. Have no token, aborting request.")
        return false
    }

    val post = HttpPost(endPoint)
    post.addHeader("Authorization", "Bearer $token")
    log(tag = TAG, msg = "Using Authorization header: Bearer <redacted>")
    val entity = StringEntity(json, "UTF-8")
    entity.setContentType("application/json")
    post.entity = entity

    try {
        Logging.log(TAG, "Executing request.")
        val response : HttpResponse? = DefaultHttpClient().execute(post)
        Logging.log(TAG, "Request executed. Response: ${response?.statusLine}")

        if (response == null){
            log(tag = TAG, msg = "Null HTTP response!?")
            return false
        }

        when(response.statusLine.statusCode){
            200 -> {
                log(tag = TAG, msg = "200 from server, all is good")
                getLifePrefs(context).edit()
                        .putBoolean(LIFE_SERVER_HAS_REGISTERED, true)
                        .apply()
                return true
            }
            401 -> {
                // The forced refresh creates a new account and overwrites the stored token before
                // any retry uses it.
                runBlocking { requestToken(context, true) }
                log(tag = TAG, msg = "Unauthorized at ${getLifeBaseUrl(context)}. Will update token...")
                if(retryOnUnauthorized){
                    // The retry passes false, so a second 401 ends the chain and there is never
                    // more than one retry.
                    return registerInCloud(context, bundleId, false)
                }
            }
            else ->
                log(tag = TAG, msg = "Server returned ${response.statusLine.statusCode}: ${BasicResponseHandler().handleResponse(response)}")
        }
    } catch (ex : Exception){
        Logging.log(TAG, "ex: ${ex.message}")
        Logging.logErrorWithException(TAG, "Exception thrown while registering with IAP server", ex)
        return false
    }

    // Reached after a 401 when no retry was asked for, and after any status other than 200 or 401.
    return false
}

/**
 * Returns the platform cached in prefs. If nothing is cached, or the cached name can't be parsed,
 * it reads the platform from TocaConfiguration and writes it to prefs.
 */
fun getCurrentPlatform(context: Context) : TocaConfiguration.Platform {
    if(getLifePrefs(context).getString(PREFS_PLATFORM_KEY, "").isNotEmpty()){
        try {
            // valueOf throws for a name that matches no enum constant; the catch lets control fall
            // through to a fresh lookup, which overwrites the bad value.
            return TocaConfiguration.Platform.valueOf(getLifePrefs(context).getString(PREFS_PLATFORM_KEY, ""))
        } catch (ex : Exception){
            log(tag = TAG, msg = "Failed to parse platform")
        }
    }

    TocaConfiguration.init(context)
    val platform = TocaConfiguration.platform
    getLifePrefs(context)
            .edit()
            .putString(PREFS_PLATFORM_KEY, platform.toString())
            .commit()
    return platform
}

fun getLifeBaseUrl(context : Context) : String {
    return ResourceUtil.getResourceString(context, LIFE_SERVER_URL_KEY)
}

/**
 * Succeeds only when there is an active network and a TCP connection to the server's host opens
 * within the timeout.
 */
fun isLifeServerReachable(context : Context) : Boolean {
    try {
        val connManager : ConnectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network the method returns false before opening any socket.
        val networkInfo : NetworkInfo = connManager.getActiveNetworkInfo() ?: run {
            return false
        }
        if(networkInfo.isConnectedOrConnecting){
            val baseUrl = URL(getLifeBaseUrl(context))

            val socket = Socket()
            // Only the host is taken from the base URL; the port is always 80, and the timeout is
            // 1500 milliseconds.
            socket.connect(InetSocketAddress(baseUrl.host, 80), 1500)
            socket.close()
            return true
        }
    } catch(e : Exception){
        // Any failure, such as a malformed URL, a refused connection or a timeout, is logged and
        // leads to false.
        Log.i(TAG, "Super die")
    }
    return false
}
