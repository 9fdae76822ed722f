/*
 * Connects a Unity game to the native Android life shop: Unity calls the public methods to set the
 * environment and load content, open ShopActivity, read unlocked scenes and tokens, and redeem
 * through other installed apps' content providers. initializeShop must run first, because it
 * stores the version, environment and unpublished flag in LocalDataManager before any network
 * load. Results go back to Unity through UnitySendMessage from sticky storeBus subscribers, which
 * only receive events while onApplicationPause(false) has registered this object. A single shared
 * instance comes from getInstance.
 */
package com.renratia.lifeshop.unity

import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import com.squareup.moshi.Moshi
import com.renratia.events.Events
import com.renratia.lifeshop.ShopActivity
import com.renratia.lifeshop.ShopMode
import com.renratia.lifeshop.events.OnContentHasBeenUnlocked
import com.renratia.lifeshop.events.OnShopClosedEvent
import com.renratia.lifeshop.events.OnShopDidLoadEvent
import com.renratia.lifeshop.events.storeBus
import com.renratia.lifeshop.extensions.Platform
import com.renratia.lifeshop.extensions.getCurrentTocaPlatform
import com.renratia.lifeshop.extensions.getSafeCursorBoolean
import com.renratia.lifeshop.extensions.getSafeCursorString
import com.renratia.lifeshop.iap.getIAPManager
import com.renratia.lifeshop.model.LifeShopServerContent
import com.renratia.lifeshop.model.LocalDataManager
import com.renratia.lifeshop.model.ScenesResponse
import com.renratia.lifeshop.network.ConnectionResult
import com.renratia.lifeshop.network.NetworkManager
import com.renratia.lifeshop.shop.ShopManager
import com.renratia.lifeshop.utils.logDebug
import com.unity3d.player.UnityPlayer
import java.util.Locale
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class TocaLifeShopNativeBridge(val app: Application) {

    /**
     * Scope for the bridge's coroutines; they run on the main dispatcher and switch to IO only
     * where a step blocks.
     */
    private val coroutineScope = object : CoroutineScope {
        override val coroutineContext: CoroutineContext
            get() = job + Dispatchers.Main
    }

    /**
     * Each read returns a new SupervisorJob, so every coroutine started from coroutineScope gets
     * its own parent job and one failure does not cancel the others.
     */
    private val job: Job
        get() = SupervisorJob()

    internal val localDataManager = LocalDataManager.getInstance(app)
    internal val shopManager = ShopManager.getInstance(app)

    /**
     * Matching ignores case because the text is upper-cased with the root locale first, so
     * "growthDevelop" becomes "GROWTHDEVELOP" and maps to GROWTH, as "GROWTH" does. "STAGING" and
     * any unrecognised text both give STAGE.
     */
    private fun modeFromUnityEnv(env: String): ShopMode {
        return when (env.toUpperCase(Locale.ROOT)) {
            "PRODUCTION" -> ShopMode.PRODUCTION
            "DEVELOP" -> ShopMode.DEVELOP
            "STAGING" -> ShopMode.STAGE
            "GROWTHDEVELOP" -> ShopMode.GROWTH
            "MOCK" -> ShopMode.MOCK
            "GROWTH" -> ShopMode.GROWTH
            else -> ShopMode.STAGE
        }
    }

    fun initializeShop(environment: String, version: Int, includeUnpublished: Boolean) {
        logDebug(TAG, "initializeShop($environment) called. Will load store content")
        val mode = modeFromUnityEnv(environment)
        val iapManager = getIAPManager(app)
        // Captured by the IAP callback below: the first callback only clears it, and only later
        // callbacks trigger a reload.
        var firstLoad = true

        // Save the version for the future
        localDataManager.requiredVersion = version

        // Update the shop mode BEFORE any network calls happens
        localDataManager.updateShopEnv(mode)

        // Remember to check if we should include unpublished items
        localDataManager.includeUnpublished = includeUnpublished

        // The connectivity check runs on IO, but the store load itself runs on the main-dispatcher
        // scope. A successful check loads from the server, and any other ConnectionResult loads
        // from local data; both use cached IAP data.
        coroutineScope.async {
            // Are we online?
            val isConnected = withContext(Dispatchers.IO) {
                NetworkManager.getInstance().isConnected(app)
            }
            loadStoreContent(fromServer = isConnected == ConnectionResult.Success, useCachedIap = true)

            // Reload the store content when the IAPs change after the first load
            iapManager.initialize {
                if (!firstLoad) {
                    // Later IAP changes reload from local data with fresh IAP data (useCachedIap =
                    // false), so prices and ownership update without another server request.
                    coroutineScope.async {
                        loadStoreContent(fromServer = false, useCachedIap = false)
                    }
                }
                firstLoad = false
            }
        }
    }

    fun showShop(analyticsContext: String, startMap: String) {
        logDebug(TAG, "showShop($analyticsContext, $startMap)")

        // Now we start the library ShopActivity
        startShopActivity(analyticsContext, startMap, false)
    }

    /**
     * Only a non-empty id containing "pack." opens the details screen: "x.pack.beach" sets the
     * flag to true, while "beach" or an empty id opens the normal screen with that id as the map
     * id.
     */
    fun showShopOnPackDetailsScreen(analyticsContext: String, packId: String) {
        logDebug(TAG, "showShopOnPackDetailsScreen($analyticsContext, $packId)")

        // Check if actually is meant to be a packId
        if (packId.isNotEmpty()) {
            if (packId.contains("pack.")) {
                startShopActivity(analyticsContext, packId, true)
            } else {
                startShopActivity(analyticsContext, packId, false)
            }
        } else {
            // Open default screen instead
            startShopActivity(analyticsContext, packId, false)
        }
    }

    /**
     * The id always travels as ARG_MAPID; the boolean decides whether ShopActivity treats it as a
     * pack to show in detail.
     */
    private fun startShopActivity(
        analyticsContext: String,
        packId: String,
        shouldStartOnPackDetailsScreen: Boolean = false
    ) {
        logDebug(TAG, "startShopActivity($analyticsContext, $packId)")
        // The current Unity activity starts the shop so the result comes back to it under
        // ShopActivity.REQUEST_CODE.
        UnityPlayer.currentActivity.apply {
            // Create the intent to ShopActivity
            val shopIntent = Intent(this, ShopActivity::class.java).apply {
                // Set the shop map
                putExtra(ShopActivity.ARG_MAPID, packId)
                // Give the shop activity information about WHERE it was called from
                putExtra(ShopActivity.ARG_ANALYTICS_CONTEXT, analyticsContext)
                // We might want to override the default behaviour to start on the
                // pack details screen
                putExtra(ShopActivity.ARG_OPEN_DETAILS, shouldStartOnPackDetailsScreen)
            }

            // Start the shop
            startActivityForResult(shopIntent, ShopActivity.REQUEST_CODE)
        }
    }

    /**
     * Runs the LocalDataManager patch before reading, so the read sees the patched unlocks. Real
     * and debug unlocks are joined with + and written to JSON with Moshi for Unity to parse.
     */
    fun listUnlockedScenes(): String {
        val adapter = Moshi.Builder().build().adapter(ScenesResponse::class.java)
        localDataManager.patchMBBUnlockBugFixForRelease1dot37()
        return adapter.toJson(localDataManager.getUnlockedScenes() + localDataManager.getDebugUnlocks()).also {
            logDebug(TAG, "listUnlockedScenes() -> found $it")
        }
    }

    fun hasUnseenContent(): Boolean {
        return localDataManager.hasUnseenContent()
    }

    fun hasFreeContent(): Boolean {
        return localDataManager.hasFreeContent()
    }

    /**
     * The debug helpers build a ScenesResponse whose first list holds scenes and whose second list
     * holds content; each fills exactly one of the two.
     */
    fun debugUnlockScene(scene: String) {
        localDataManager.addDebugUnlocks(
            ScenesResponse(
                listOf(scene),
                emptyList()
            )
        )
    }

    fun debugUnlockContent(content: String) {
        localDataManager.addDebugUnlocks(
            ScenesResponse(
                emptyList(),
                listOf(content)
            )
        )
    }

    fun debugLockScene(scene: String) {
        localDataManager.removeDebugUnlocks(
            ScenesResponse(
                listOf(scene),
                emptyList()
            )
        )
    }

    fun debugLockContent(content: String) {
        localDataManager.removeDebugUnlocks(
            ScenesResponse(
                emptyList(),
                listOf(content)
            )
        )
    }

    /**
     * Passes null as the third argument of getShopContent; the load's outcome is not returned
     * here.
     */
    internal suspend fun loadStoreContent(fromServer: Boolean, useCachedIap: Boolean) {
        logDebug(TAG, "loadStoreContent($fromServer, $useCachedIap)")
        shopManager.getShopContent(fromServer, useCachedIap, null)
    }

    private suspend fun registerWithServer() = registerShopToken()

    internal suspend fun CoroutineScope.preloadLocationImages(shopContent: LifeShopServerContent) = preloadShopImages(shopContent, app)

    /**
     * Does nothing beyond logging; simpleRedeem is the method that performs a redeem.
     */
    fun launchRedeem(bundleId: String) {
        // Redeeming is not supported here, the call is only logged
        logDebug(TAG, "launchRedeem($bundleId)")
    }

    fun simpleRedeem(bundleId: String): Boolean {
        logDebug(TAG, "simpleRedeem($bundleId)")
        return contentProviderRedeem(bundleId)
    }

    /**
     * run is inline, so each return below exits register() itself. Registration is skipped on the
     * mock platform and when the "lifeserver_hasregistered_on_server" preference is already true;
     * otherwise it runs in a coroutine and register() returns at once.
     */
    fun register() {
        UnityPlayer.currentActivity.run {
            // Make sure we don't register on mock environments
            if (getCurrentTocaPlatform(this) == Platform.MOCK) {
                return
            }
            // Bail out if we've already registered
            if (getLifePrefs(this).getBoolean("lifeserver_hasregistered_on_server", false)) {
                logDebug(TAG, "App has already registered on server, will not register on server " +
                        "again")
                return
            }
            // Register on the server
            coroutineScope.async {
                registerWithServer()
            }
        }
    }

    /**
     * Works in two passes: it first asks each matching provider's /redeem path for its status and
     * collects the authorities that answer "simple", then lists the installed packages again and
     * queries /register for each collected authority. A failing query is swallowed, and the
     * registration outcome is only logged.
     */
    fun redeemAllSimpleRedeems() {
        val context = UnityPlayer.currentActivity

        val redeemableProviders = ArrayList<String>()
        val installedApps = context.packageManager.getInstalledPackages(PackageManager.GET_PROVIDERS)
        val providers = installedApps.mapNotNull { it.providers }
        // Only authorities containing ".LifeContentProvider" are asked for their redeem status. A
        // provider that throws is skipped so the remaining ones are still checked.
        val toastMessage = providers.flatMap {
            it.filter { providerInfo ->
                (providerInfo.authority != null) && providerInfo.authority.contains(".$CONTENT_PROVIDER_NAME")
            }
        }
        toastMessage.forEach {
            try {
                // A missing or unreadable cursor value falls back to "", which is not "simple", so
                // that provider is only logged.
                val redeemStatus = getSafeCursorString(context.contentResolver.query(Uri.parse("content://${it.authority}/redeem"), null, null, null, null),
                        "")
                if (redeemStatus == "simple") {
                    redeemableProviders.add(it.authority)
                } else {
                    logDebug(TAG, "redeemAllSimpleRedeems() -> Cannot simple redeem ${it.authority}. Redeem status: $redeemStatus")
                }
            } catch (e: Exception) {
            }
        }

        logDebug(TAG, "redeemAllSimpleRedeems() -> Found installed and redeemable apps: $redeemableProviders")

        val providers2 = context.packageManager.getInstalledPackages(PackageManager.GET_PROVIDERS)
                .mapNotNull { it.providers }
        val toastMessage2 = providers2.flatMap {
            // The safe call is needed because the element type may be nullable; a null authority
            // never matches a collected string.
            it.filter { providerInfo ->
                (redeemableProviders.contains(providerInfo?.authority))
            }
        }
        toastMessage2.forEach {
            try {
                logDebug(TAG, "redeemAllSimpleRedeems() -> Will silently redeem: ${it.authority}.")
                val isGood = getSafeCursorBoolean(context.contentResolver.query(Uri.parse("content://${it.authority}/register"), null, null, null, null), false)
                logDebug(TAG, "redeemAllSimpleRedeems() -> Is good? $isGood")
            } catch (e: Exception) {
            }
        }
    }

    /**
     * The token may come from local storage or from other apps, so the result can be null.
     */
    fun getToken(): String? = localDataManager.getTokenFromLocalOrOtherApps()

    fun getDeviceId(): String = obscureDeviceId(UnityPlayer.currentActivity)

    fun setToken(token: String) {
        logDebug(TAG, "setToken() called")
        localDataManager.setAndPropagateToken(token)
    }

    /**
     * Only logs the result and then unregisters from the default EventBus, so later activity
     * results no longer reach this object.
     */
    @Subscribe
    fun onActivityResult(event: Events.OnActivityResultEvent) {
        logDebug(TAG, "Received result from activity: Requestcode: ${event.requestCode}, Resultcode: ${event.resultCode}")
        EventBus.getDefault().unregister(this)
    }

    /**
     * Uses a ContentProvider in the specified and locally installed bundleId to do a silent
     * register.
     *
     * @param bundleId the bundleId that will be used to construct the ContentProvider URI
     */
    private fun contentProviderRedeem(bundleId: String): Boolean {
        logDebug(TAG, "contentProviderRedeem($bundleId)")
        val context = UnityPlayer.currentActivity
        val providers = context.packageManager.getInstalledPackages(PackageManager.GET_PROVIDERS)
                .mapNotNull { it.providers }
        val toastMessage = providers.flatMap {
            it.filter { providerInfo ->
                (providerInfo.authority != null) &&
                        providerInfo.authority.contains("$bundleId.$CONTENT_PROVIDER_NAME")
            }
        }
        toastMessage.forEach {
            try {
                logDebug(TAG, "Found a content provider (${it.authority}. Will launch silent redeem flow.")
                return getSafeCursorBoolean(context.contentResolver.query(Uri.parse("content://${it.authority}/register"), null, null, null, null), false)
            } catch (e: Exception) {

            }
        }
        return false
    }

    // Shared (not specific to the Unity bridge) Events
    fun onApplicationPause(paused: Boolean) {
        // Registration is checked in both branches because greenrobot EventBus throws when an
        // object registers twice. On resume, sticky events posted while paused are delivered at
        // once.
        if (paused) {
            if (storeBus.isRegistered(this)) {
                storeBus.unregister(this)
            }
        } else {
            if (!storeBus.isRegistered(this)) {
                storeBus.register(this)
            }
        }
    }

    @Subscribe(sticky = true)
    fun onShopClosedEvent(event: OnShopClosedEvent) {
        // Each sticky handler removes its event first, so it is not delivered again after the next
        // pause and resume.
        storeBus.removeStickyEvent(event)
        // UnitySendMessage only carries strings, so the boolean is sent as "true" or "false".
        UnityPlayer.UnitySendMessage(UNITY_RECEIVER, MSG_ON_SHOP_CLOSED,
                event.hasUpdates.toString())
    }

    @Subscribe(sticky = true)
    fun onScenesUpdated(event: OnContentHasBeenUnlocked) {
        // Uses the same ScenesResponse JSON shape that listUnlockedScenes returns, so Unity can
        // parse both in one way.
        val jsonList = Moshi.Builder().build()
                .adapter(ScenesResponse::class.java)
                .toJson(ScenesResponse(event.scenes, event.content))
        storeBus.removeStickyEvent(event)
        UnityPlayer.UnitySendMessage(UNITY_RECEIVER, MSG_ON_SCENES_UPDATED, jsonList)
    }

    @Subscribe(sticky = true)
    fun onShopDidLoadEvent(event: OnShopDidLoadEvent) {
        storeBus.removeStickyEvent(event)
        UnityPlayer.UnitySendMessage(UNITY_RECEIVER, MSG_ON_SHOP_DID_LOAD,
                event.success.toString())
    }

    /**
     * The message names must match the method names on the Unity object named by UNITY_RECEIVER.
     */
    companion object {
        val TAG: String = TocaLifeShopNativeBridge::class.java.simpleName
        private const val MSG_ON_SHOP_CLOSED = "LifeShopMessageShopClosed"
        private const val MSG_ON_SCENES_UPDATED = "LifeShopMessageScenesUpdated"
        private const val MSG_ON_SHOP_DID_LOAD = "LifeShopDidLoad"
        private const val MSG_ON_HAS_FREE_CONTENT = "LifeShopMessageHasFreeContentChanged"
        private const val MSG_ON_HAS_UNSEEN_CONTENT = "LifeShopMessageHasUnseenContentChanged"
        private const val CONTENT_PROVIDER_NAME = "LifeContentProvider"

        // Name of the receiving Unity game object
        private const val UNITY_RECEIVER = "TocaLifeShop"

        @Volatile
        private var instance: TocaLifeShopNativeBridge? = null

        @JvmStatic
        fun getInstance(app: Application): TocaLifeShopNativeBridge {
            return instance ?: synchronized(this) {
                instance ?: TocaLifeShopNativeBridge(app).also {
                    instance = it
                }
            }
        }
    }
}
