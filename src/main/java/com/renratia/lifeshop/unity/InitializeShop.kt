/*
 * Starts the life shop and reports to the game whether it loaded. It reads remote configuration
 * and checks connectivity. If the check fails, it posts a failed load event and stops. Otherwise
 * it refreshes unlocked scenes and store content, signals unseen or free content to Unity, and
 * claims restored purchases on the server. It then posts the load result from the caller's
 * `shopDidLoad` ref and preloads location images. The `shopDidLoad` ref is written here only when
 * the scene refresh fails; any other value comes from the caller.
 */
package com.renratia.lifeshop.unity

import com.renratia.NativeBridge
import com.renratia.life.world.isLifeServerReachable
import com.renratia.lifeshop.ShopMode
import com.renratia.lifeshop.events.AnalyticsEvent
import com.renratia.lifeshop.events.OnContentHasBeenUnlocked
import com.renratia.lifeshop.events.OnShopDidLoadEvent
import com.renratia.lifeshop.events.storeBus
import com.renratia.lifeshop.extensions.analyticsPlaysetInfo
import com.renratia.lifeshop.iap.IAPProductManager
import com.renratia.lifeshop.iap.PurchaseState
import com.renratia.lifeshop.model.Failure
import com.renratia.lifeshop.model.IAPState
import com.renratia.lifeshop.model.LifeServiceFactory
import com.renratia.lifeshop.model.LifeShopServerContent
import com.renratia.lifeshop.model.ProductReceipt
import com.renratia.lifeshop.model.RegisterProductRequest
import com.renratia.lifeshop.model.RegisterProductResponse
import com.renratia.lifeshop.model.RemoteConfigurationManager
import com.renratia.lifeshop.model.ScenesResponse
import com.renratia.lifeshop.model.Success
import com.renratia.lifeshop.network.ConnectionResult
import com.renratia.lifeshop.network.NetworkManager
import com.renratia.lifeshop.utils.logDebug
import com.unity3d.player.UnityPlayer
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref

/**
 * Loads the shop, registers restored purchases, notifies the game and preloads location images.
 */
suspend fun TocaLifeShopNativeBridge.initializeShop(
    shopDidLoad: Ref.BooleanRef,
    iapProductManager: IAPProductManager
) {
    //Initialize remote configuration from the native bridge, failures are ignored
    try {
        // Any exception is swallowed, so startup continues without remote configuration when the
        // bridge call fails.
        RemoteConfigurationManager.initialize(NativeBridge.GetRemoteConfigs(UnityPlayer.currentActivity))
    } catch (ignored: Exception) {
    }

    // The check can make a network request to the life server, so it runs on the IO dispatcher and
    // the result is matched after it returns.
    when (withContext(Dispatchers.IO) {
        checkInternetConnection(this@initializeShop)
    }) {
        ConnectionResult.NoInternet -> {
            logDebug(TAG, "No Internet, can't load")
            // The event is sticky, so subscribers that register after startup still see that
            // loading failed; the early return skips all loading and purchase handling.
            storeBus.postSticky(OnShopDidLoadEvent(false))
            return
        }
        ConnectionResult.ServerDown -> {
            logDebug(TAG, "Can't reach server, can't load")
            storeBus.postSticky(OnShopDidLoadEvent(false))
            return
        }
        ConnectionResult.Success -> {
            logDebug(TAG, "Internet is ok, will load data")
        }
    }

    // A null result marks the shop as not loaded, but loading still continues, so content and
    // purchases are processed anyway.
    if (shopManager.refreshUnlockedScenes(true) == null) {
        //Failure -> shopDidLoad=false
        shopDidLoad.element = false
    }
    loadStoreContent(true, false)

    // This evaluation runs before `hasUnseenContent()` is asked below.
    localDataManager.evaluateUnseenShopContent()
    // This snapshot is taken before restored purchases are processed, and the preload at the end
    // uses it, not the reloaded content.
    val mergedShopContent = shopManager.getShopContent(false, true, null)
    if (hasUnseenContent()) {
        // The game is only told when the value is true; nothing is sent when there is no unseen
        // content.
        UnityPlayer.UnitySendMessage(
            "TocaLifeShop",
            "LifeShopMessageHasUnseenContentChanged",
            "true"
        )
    }

    if (hasFreeContent()) {
        UnityPlayer.UnitySendMessage(
            "TocaLifeShop",
            "LifeShopMessageHasFreeContentChanged",
            "true"
        )
    }

    iapProductManager.getPurchaseUpdates().let { purchaseUpdates ->
        //When there are purchase updates, register the purchased products
        if (purchaseUpdates.isNotEmpty()) {
            val localShopData: LifeShopServerContent? = localDataManager.getLocalPacksData()
            val storedSkus = localDataManager.getRegisteredSkus()
            /**
             * True when a content should be reloaded from the shop after finishing processing purchase updates.
             */
            var reloadStoreContent = false
            /**
             * Content that was unlocked, and values to be forwarded to the game.
             */
            var newlyUnlockedContent = ScenesResponse(listOf(), listOf())
            // Purchases in any state other than PURCHASED are ignored.
            purchaseUpdates.filter { it.purchaseState == PurchaseState.PURCHASED }.forEach { purchase ->
                if (purchase.productId in storedSkus) {
                    //If it's not fulfilled, but already registered. Fulfill purchase
                    if (!purchase.fulfilled) {
                        // A SKU already registered locally is fulfilled without a new server
                        // claim.
                        iapProductManager.fulfillPurchase(purchase, true)
                    }
                    // This return acts as a continue and moves on to the next purchase.
                    return@forEach
                }
                //When the product is not registered, client side, and it's not unlocked on the shop.
                when (localShopData?.packs?.firstOrNull { it.sku == purchase.productId }?.state) {
                    // A locally unlocked pack is skipped without fulfilling. Missing local data or
                    // no matching pack falls through to the claim.
                    IAPState.unlocked -> return@forEach
                    else -> {
                    }
                }
                //Claim the product on the server.
                val lifeService = LifeServiceFactory.getLifeService(
                    app,
                    localDataManager.currentShopEnv()
                )
                // The receipt carries the store name, order id and payload, so the server can
                // check the purchase.
                val claimRequest = RegisterProductRequest(
                    null,
                    purchase.productId,
                    ProductReceipt(
                        iapProductManager.storeName,
                        purchase.orderId,
                        purchase.payload
                    )
                )
                when (val claimedResult = lifeService.claimProduct(claimRequest)) {
                    is Success -> {
                        val result = claimedResult.data as RegisterProductResponse
                        // Shop content is fetched again for each successful claim, only to build
                        // the analytics playset info.
                        val serverContent = shopManager.getShopContent(false, true, null)
                        val planSets = analyticsPlaysetInfo(result.packId, serverContent.packs)
                        storeBus.post(
                            AnalyticsEvent(
                                AnalyticsEvent.STORE_CONTENT_UNLOCK,
                                mapOf(
                                    "playset name" to result.packId,
                                    "context" to "redemption",
                                    "playset info" to planSets
                                )
                            )
                        )
                        //Acknowledge purchase
                        if (!purchase.fulfilled) {
                            iapProductManager.fulfillPurchase(purchase, true)
                        }
                        //Reload store content after processing purchase updates
                        reloadStoreContent = true
                        //Store package, so not to ask again for a claim services
                        localDataManager.storeRegisteredSkus(setOf(purchase.productId))
                        //Set newly unlocked content to append - send to game - and later store!
                        if (result.scenes.isNotEmpty() || result.content.isNotEmpty()) {
                            // Content accumulates across purchases. For example, two claims that
                            // each return one scene leave two scenes here.
                            newlyUnlockedContent += ScenesResponse(
                                scenes = result.scenes,
                                content = result.content
                            )
                        }
                    }
                    is Failure -> {
                        //Acknowledge purchase and failed signal
                        if (!purchase.fulfilled) {
                            // On failure the purchase is fulfilled with false and its SKU is not
                            // stored. On the next startup it is claimed again, unless its pack
                            // shows as unlocked by then.
                            iapProductManager.fulfillPurchase(
                                purchase,
                                false
                            )
                        }
                    }
                }
            }

            // Content is reloaded once after the loop, however many claims succeeded, not once per
            // purchase.
            if (reloadStoreContent) {
                loadStoreContent(true, true)
            }
            if (newlyUnlockedContent.isNotEmpty()) {
                //Store unlocked scenes.
                logDebug(TAG, "initializeShop() -> " + "Has unlocked new content from restored purchases. Will notify game.")
                // Unlocked scenes are saved before the game is notified. The sticky event then
                // reaches late subscribers too.
                this.localDataManager.appendUnlockedScenes(newlyUnlockedContent)
                storeBus.postSticky(
                    OnContentHasBeenUnlocked(
                        newlyUnlockedContent.scenes,
                        newlyUnlockedContent.content
                    )
                )
            }
        }
    }
    //Report OnShopDidLoad
    storeBus.postSticky(OnShopDidLoadEvent(shopDidLoad.element))

    //Preload location images.
    if (mergedShopContent.map.isEmpty()) return
    // With no map entries there is nothing to preload, and the function has already returned
    // above.
    logDebug(TAG, "initializeShop() -> " + "will preload location images")
    // `preloadLocationImages` runs in the current coroutine context. Its returned deferred jobs
    // are then awaited together.
    val preloadJobs = withContext(coroutineContext) {
        preloadLocationImages(mergedShopContent)
    }
    // `awaitAll` suspends until every job finishes, and it throws if any of them fails.
    preloadJobs.awaitAll()
    logDebug(TAG, "initializeShop() -> " + "did preload location images")
}

/**
 * NoInternet without a network, ServerDown when the life server cannot be reached; MOCK needs no
 * server.
 */
internal fun checkInternetConnection(bridge: TocaLifeShopNativeBridge): ConnectionResult {
    // Any result other than `Success` from the device check is returned unchanged.
    val result = NetworkManager.getInstance().isConnected(bridge.app)
    // MOCK mode reports `Success` on a working connection without contacting the life server.
    if (result != ConnectionResult.Success || bridge.localDataManager.currentShopEnv() == ShopMode.MOCK) return result
    // With a working network, an unreachable life server is reported as `ServerDown`, not
    // `NoInternet`.
    return if (isLifeServerReachable(bridge.app)) ConnectionResult.Success else ConnectionResult.ServerDown
}
