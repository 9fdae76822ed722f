package com.renratia.life.world

import android.content.ComponentName
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.os.Process

import com.renratia.Logging
import com.renratia.TocaConfiguration
import com.renratia.events.Events
import com.unity3d.player.UnityPlayer

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.json.JSONArray
import org.json.JSONObject

object WorldNativeBridge {
    val TAG = WorldNativeBridge::class.java.simpleName

    var CONTENT_PROVIDER_NAME = "LifeContentProvider"
        private set

    /**
     * Launches a redeem flow for the Redee-able app with the bundleId provided.
     *
     * @param bundleId Bundle id of the app to launch redeem for
     */
    @Throws(PackageManager.NameNotFoundException::class)
    fun launchRedeem(bundleId: String) {
        log(TAG, "launchRedeem($bundleId)")
        launchStandaloneApp(bundleId)
    }

    /**
     * Tries to do a simple redeem of the providede bundleid. I.e redeem with android contentprovider api in stead of startActivityForResult.
     *
     * @param bundleId Bundle id of the app to redeem.
     *
     * @return Returns true if a simpleredeem was successful, else false.
     */
    fun simpleRedeem(bundleId: String): Boolean {
        log(TAG, "simpleRedeem($bundleId)")
        return contentProviderRedeem(bundleId)
    }

    /**
     * Registers the Standalone app on the Life API.
     */
    fun register() {
        TocaConfiguration.init(UnityPlayer.currentActivity)
        if (TocaConfiguration.platform == TocaConfiguration.Platform.GooglePlay ||
                TocaConfiguration.platform == TocaConfiguration.Platform.Kindle) {
            val activity = UnityPlayer.currentActivity
            val hasRegistered = getLifePrefs(activity).getBoolean("lifeserver_hasregistered_on_server", false)
            if (hasRegistered) {
                log(TAG, "App has already registered on server, will not register on server again")
                return
            }
            GlobalScope.async(Dispatchers.IO) {
                val token = runBlocking { requestToken(activity) }
                if (token.isNotEmpty()) {
                    log(TAG, "register() -> Registering Standalone ${activity.packageName} on Life api with token: $token")
                    val registrationSucceeded = registerInCloud(activity, retryOnUnauthorized = true)
                    log(TAG, "register() -> Using science to measure the success rate on API registration -> $registrationSucceeded")
                } else {
                    Logging.logWarning(TAG, "register() -> Cannot register, failed to get valid token. Token was empty.")
                }
            }
        }
    }

    fun redeemAllSimpleRedeems() {
        log(TAG, "redeemAllSimpleRedeems()")
        //Find installed apps and which are simple redeemable.

        val packageManager = UnityPlayer.currentActivity.packageManager
        val installedPackages = packageManager.getInstalledPackages(PackageManager.GET_PROVIDERS)
        val siblings = mutableListOf<String>()

        //Find all providersinfos
        val providerinfos = installedPackages.map { it.providers }.asSequence().mapNotNull { it }.toList()
        providerinfos.forEach {
            //For each providerinfo, filter out all which aren't Redee-able
            it.filter { it.authority?.contains(".$CONTENT_PROVIDER_NAME") ?: false }.forEach {
                try {
                    log(TAG, "redeemAllSimpleRedeems() -> Found a content provider (${it.authority}. Will launch silent redeem flow.")
                    val launchRedeemUri = Uri.parse("content://${it.authority}/redeem")
                    val cursor = UnityPlayer.currentActivity.contentResolver.query(launchRedeemUri, null, null, null, null)
                    val redeemStatus = getStringValue(cursor, "")
                    if (redeemStatus == "simple") {
                        siblings.add(it.authority)
                    } else {
                        log(TAG, "redeemAllSimpleRedeems() -> Cannot simple redeem ${it.authority}. Redeem status: $redeemStatus")
                    }
                } catch (e: Exception) {
                    //Not proper content provider.
                }
            }
        }

        log(TAG, "redeemAllSimpleRedeems() -> Found installed and redeemable apps: $siblings")

        val currentPackageManager = UnityPlayer.currentActivity.packageManager
        val providerPackages = currentPackageManager.getInstalledPackages(PackageManager.GET_PROVIDERS)

        //Find all providersinfos
        val providerLists = providerPackages.mapNotNull { it.providers }.asSequence().toList()
        for(providers in providerLists) {
            //For each providerinfo, keep only the simple redeemable ones
            val simpleRedeemProviders = providers.filter { siblings.contains(it?.authority) }
            for(provider in simpleRedeemProviders) {
                try {
                    log(TAG, "redeemAllSimpleRedeems() -> Will silently redeem: ${provider.authority}.")
                    val launchRedeemUri = Uri.parse("content://${provider.authority}/register")
                    val cursor = UnityPlayer.currentActivity.contentResolver.query(launchRedeemUri, null, null, null, null)
                    val registered = getBooleanValue(cursor, false)
                    log(TAG, "redeemAllSimpleRedeems() -> Is good? $registered")
                }
                catch(e: Exception){
                    //Not proper content provider.
                }
            }
        }

    }

    /**
     * A json string mapping the bundle id of each installed app in [bundleIds] to its redeem status.
     */
    fun appStatus(bundleIds: String): String {
        log(TAG, "appStatus($bundleIds)")
        try {
            if (bundleIds.isEmpty()) return "{}"
            val inputIds = JSONArray(bundleIds)
            val inputIdsList = mutableListOf<String>()
            for (i in 0..(inputIds.length() - 1)) {
                inputIdsList.add(inputIds.get(i) as String)
            }

            //Parse into a map of <packageid, status>
            //Get relevant siblings to Ask for status (filter out non existing apps)
            val packageManager = UnityPlayer.currentActivity.packageManager
            val installedApps = packageManager.getInstalledApplications(PackageManager.GET_META_DATA)
            val relevantApps = installedApps.filter { inputIdsList.contains(it.packageName) }
            val relevantPackageIds = relevantApps.map { it.packageName }
            log(TAG, "appStatus() -> found ${relevantPackageIds.size} installed apps")

            if (relevantPackageIds.isEmpty()) return "{}"

            val result = mutableListOf<Pair<String, String>>()
            for (packageId in relevantPackageIds) {
                try {
                    val cursor = UnityPlayer.currentActivity.contentResolver.query(Uri.parse("content://$packageId.$CONTENT_PROVIDER_NAME/redeem"), null, null, null, null)
                    val launchStatus = packageId to getStringValue(cursor, "")
                    result.add(launchStatus)
                } catch (e: Exception) {
                    result.add(packageId to "")
                }
            }

            return JSONObject(result.toMap()).toString()
        } catch (e: Exception) {
            Logging.logErrorWithException(TAG, "Exception thrown when getting app status for $bundleIds. Ex: ${e.message}", e)
            return "{}"
        }
    }

    /**
     * Tries to get stored valid Token with context. If not available, it tries to query provider contract on app's
     * equipped with the appropriate content provider.
     *
     * Works with Unity
     */
    fun getToken(): String {
        val context = UnityPlayer.currentActivity
        return getTokenWithContext(context)
    }

    /**
     * Returns obscured device ID (ANDROID_ID).
     */
    fun getDeviceId(): String {
        val context = UnityPlayer.currentActivity
        return obscureDeviceId(context)
    }

    /**
     * Tries to get stored valid Token with context. If not available, it tries to query provider contract on app's
     * equipped with the appropriate content provider. Gets token through [context]
     *
     * Always returns a string, not nullable. If the token doesn't exist, this function will return an empty string.
     */
    fun getTokenWithContext(context: Context = UnityPlayer.currentActivity): String {
        log(TAG, "getToken()")
        // First get life saved token
        val localToken = getLifePrefs(context).getString("lifeserver_token", "")
        if (localToken.isNotEmpty()) {
            return getLifePrefs(context).getString("lifeserver_token", "")
        }

        try {
            val packageManager = context.packageManager
            val installedPackages = packageManager.getInstalledPackages(PackageManager.GET_PROVIDERS)
            val providerInfos = installedPackages.mapNotNull { it.providers }.asSequence().toList()
            val tokens = providerInfos.map { pinfo ->
                log(TAG, "Will check providerinfos for legit contentprovider..")
                try {
                    pinfo.first { (it?.authority?.contains(CONTENT_PROVIDER_NAME) ?: false) && isSignedLikeThisApp(context, it.packageName) }?.let {
                        log(TAG, "Fetching token from ${it.authority}")
                        val cursor = context.contentResolver.query(Uri.parse("content://${it.authority}/token"), null, null, null, null)
                        getStringValue(cursor, "")
                    } ?: return ""
                } catch (e: Exception) {
                    ""
                }
            }
            return tokens.first { it.isNotEmpty() }
        } catch (e: Exception) {
            log(TAG, "getToken() -> Failed to get propagated token.")
            return ""
        }
    }

    /**
     * Sets the token supplied, intended for usage through Unity
     */
    fun setToken(token: String) {
        log(TAG, "setToken($token)")
        setTokenWithContext(token, UnityPlayer.currentActivity)
    }

    /**
     * Stores the token supplied through [context] and propagates it and the obscured device id to the
     * installed content providers.
     */
    fun setTokenWithContext(token: String, context: Context) {
        log(TAG, "setToken($token)")
        val obscuredDeviceId = if (token.isNotEmpty()) obscureDeviceId(context) else ""

        getLifePrefs(context).edit().putString("lifeserver_token", token).apply()

        val packageManager = context.packageManager
        val installedPackages = packageManager.getInstalledPackages(PackageManager.GET_PROVIDERS)
        val providerInfos = installedPackages.mapNotNull { it.providers }.asSequence().toList()

        providerInfos.forEach {
            it.filter { (it.authority?.contains(CONTENT_PROVIDER_NAME) ?: false) && isSignedLikeThisApp(context, it.packageName) }.forEach {
                try {
                    //Update token and device id
                    log(TAG, "Propagating token and deviceid to provider Auth: ${it.authority}, Name: ${it.name}, Package: ${it.packageName}")
                    val tokenValues = ContentValues(1)
                    tokenValues.put("token", token)
                    context.contentResolver.update(Uri.parse("content://${it.authority}/token"), tokenValues, "", arrayOf())
                    val deviceValues = ContentValues(1)
                    deviceValues.put("device", obscuredDeviceId)
                    context.contentResolver.update(Uri.parse("content://${it.authority}/device"), deviceValues, "", arrayOf())
                } catch (e: Exception) {
                    Logging.logError(TAG, "Failed to update token or deviceid for provider with authority: ${it.authority}, name: ${it.name}, package: ${it.packageName}: ${e.message}")
                }
            }
        }
    }

    // Only an app signed with this app's certificate is handed the token or asked for one.
    private fun isSignedLikeThisApp(context: Context, packageName: String) =
        context.packageManager.checkSignatures(context.packageName, packageName) == PackageManager.SIGNATURE_MATCH

    @Subscribe
    fun onActivityResult(event: Events.OnActivityResultEvent) {
        log(TAG, "Received result from activity: Requestcode: ${event.requestCode}, Resultcode: ${event.resultCode}")
        EventBus.getDefault().unregister(this)
    }

    private fun contentProviderRedeem(bundleId: String): Boolean {
        log(TAG, "contentProviderRedeem($bundleId)")
        val packageManager = UnityPlayer.currentActivity.packageManager
        val installedPackages = packageManager.getInstalledPackages(PackageManager.GET_PROVIDERS)

        //Find all providersinfos
        val providerinfos = installedPackages.map { it.providers }.asSequence().mapNotNull { it }.toList()
        providerinfos.forEach {
            //For each providerinfo, filter out all which aren't Redee-able
            it.filter { it.authority?.contains("$bundleId.$CONTENT_PROVIDER_NAME") ?: false }.forEach {
                try {
                    log(TAG, "Found a content provider (${it.authority}. Will launch silent redeem flow.")
                    val launchRedeemUri = Uri.parse("content://${it.authority}/register")
                    val cursor = UnityPlayer.currentActivity.contentResolver.query(launchRedeemUri, null, null, null, null)
                    return getBooleanValue(cursor, false)
                } catch (e: Exception) {
                    //Not proper content provider.
                }
            }
        }
        return false
    }

    @Throws(PackageManager.NameNotFoundException::class)
    private fun launchStandaloneApp(bundleid: String) {
        log(TAG, "launchStandaloneApp($bundleid)")
        val activity = UnityPlayer.currentActivity
        val standaloneActivity = activity.packageManager.getPackageInfo(bundleid, PackageManager.GET_ACTIVITIES).activities?.firstOrNull {
            it.name.endsWith("StandaloneRedeemActivity")
        }

        standaloneActivity?.let { ai ->
            //Start activity
            log(TAG, "launchStandaloneApp() -> Found activity, will launch start intent.")
            val standaloneComponent = ComponentName(ai.applicationInfo.packageName, ai.name)
            val standaloneIntent = Intent(Intent.ACTION_MAIN)
            standaloneIntent.addCategory(Intent.CATEGORY_LAUNCHER)
            standaloneIntent.component = standaloneComponent


            if (!EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().register(this)
            }
            log(TAG, "launchStandaloneApp -> Will start activity from pid: ${Process.myPid()}")
            activity.startActivityForResult(standaloneIntent, 100)
        }
    }

    private fun getStringValue(cursor: Cursor?, def: String): String {
        if (cursor == null) {
            return def
        }

        var result = def
        if (cursor.moveToFirst()) {
            result = cursor.getString(0) ?: def
        }
        cursor.close()
        return result
    }

    private fun getBooleanValue(cursor: Cursor?, def: Boolean): Boolean {
        if (cursor == null) {
            return def
        }

        var result = def
        if (cursor.moveToFirst()) {
            result = false
            val value = cursor.getInt(0)
            if (value == 1) {
                result = true
            }
        }
        cursor.close()
        return result
    }
}
