package com.renratia.lifeshop.shop

import android.app.Application
import com.renratia.lifeshop.events.OnContentHasBeenUnlocked
import com.renratia.lifeshop.events.ShopDataHasUpdatedEvent
import com.renratia.lifeshop.events.ShopShouldUpdate
import com.renratia.lifeshop.events.storeBus
import com.renratia.lifeshop.extensions.infoLabelViewModel
import com.renratia.lifeshop.iap.IAPProductInfo
import com.renratia.lifeshop.iap.getIAPManager
import com.renratia.lifeshop.model.IAPState
import com.renratia.lifeshop.model.LifeServiceFactory
import com.renratia.lifeshop.model.LifeShopServerContent
import com.renratia.lifeshop.model.LocalDataManager
import com.renratia.lifeshop.model.RemoteConfigurationManager
import com.renratia.lifeshop.model.ScenesResponse
import com.renratia.lifeshop.model.Success
import com.renratia.lifeshop.model.packIdsForStandalone
import com.renratia.lifeshop.model.shopPacks
import com.renratia.lifeshop.utils.logWarning

/**
 * Puts the shop content together: the server's (or the stored) packs with store prices and this
 * device's own state (free packs, standalone apps, favourites), stored locally after each load.
 */
class ShopManager(private val app: Application) {
    private val localDataManager = LocalDataManager.getInstance(app)

    /**
     * The store's answer to the last product query, reused when useCachedIap is set.
     */
    private var productInfo: List<IAPProductInfo> = emptyList()

    private fun lifeService() = LifeServiceFactory.getLifeService(app, localDataManager.currentShopEnv())

    /**
     * Merges the given content, or else loads it from the server (fromServer) falling back to the
     * stored content. The store is asked for prices unless useCachedIap is set and an earlier
     * answer exists. Hidden packs are left out of the result but kept in the stored content.
     */
    suspend fun getShopContent(fromServer: Boolean, useCachedIap: Boolean, content: LifeShopServerContent?): LifeShopServerContent {
        val serverResult = if (content == null && fromServer) {
            lifeService().getStoreContent(localDataManager.requiredVersion, localDataManager.includeUnpublished)
        } else null
        val loaded = content ?: (serverResult as? Success<LifeShopServerContent>)?.data ?: localDataManager.getLocalPacksData(true)
            ?: LifeShopServerContent(emptyList(), emptyList(), emptyList())
        shopPacks = loaded.packs

        if (!useCachedIap || productInfo.isEmpty()) {
            productInfo = try {
                getIAPManager(app).getProductInfo(loaded.packs.flatMap { listOf(it.sku, it.baselineSku) }.filter { it.isNotEmpty() }.distinct())
            } catch (e: Exception) {
                logWarning(TAG, "getShopContent() -> No product info from the store: $e")
                productInfo
            }
        }
        mergeLocalState(loaded)
        localDataManager.setLocalPacksData(loaded)
        if (RemoteConfigurationManager.isUsingFreePacks) {
            localDataManager.evaluateAndValidateUnlockedFreePacks()
        }
        localDataManager.evaluateFreeShopContent()

        val stored = localDataManager.getLocalPacksData(true) ?: loaded
        val hidden = RemoteConfigurationManager.hiddenPacks + localDataManager.getLocalHiddenPacks()
        return stored.copy(packs = stored.packs.filter { it.packId !in hidden })
    }

    private fun mergeLocalState(content: LifeShopServerContent) {
        val favorites = localDataManager.getLocalFavoritesPackIds()
        val freeUnlocked = localDataManager.getUnlockedFreeWelcomePackAndChildren().freePacks.map { it.packId } +
            if (localDataManager.hasUnlockedMorningBunBakery) listOf(localDataManager.getMorningBunBakeryFreePackItem().packId) else emptyList()
        val standaloneApps = localDataManager.redeemableApps()

        content.packs.forEach { pack ->
            // A store without a display price (as the mock store) leaves the content's price.
            productInfo.find { it.sku == pack.sku }?.price?.priceFormatted?.takeIf { it.isNotBlank() }?.let { pack.formattedPrice = it }
            productInfo.find { it.sku == pack.baselineSku }?.price?.priceFormatted?.takeIf { it.isNotBlank() }?.let { pack.baselinePrice = it }
            pack.infoModel = infoLabelViewModel(pack, content.packs)
            pack.isNewPack = pack.packId in RemoteConfigurationManager.newPacks
            pack.isFavorited = pack.packId in favorites
            if (pack.packId in freeUnlocked) {
                pack.state = IAPState.unlocked
            }
            // An installed standalone app decides the state of the packs it unlocks.
            standaloneApps.forEach { (packageName, state) ->
                if (pack.state != IAPState.unlocked && pack.packId in packIdsForStandalone(packageName)) {
                    pack.state = state
                }
            }
        }
    }

    /**
     * Asks the server for the unlocked scenes; force replaces the stored ones, otherwise the new
     * ones are added. Newly unlocked scenes and content go to the game. Null when the server
     * fails.
     */
    suspend fun refreshUnlockedScenes(force: Boolean = false): ScenesResponse? {
        val result = lifeService().getUnlockedScenes() as? Success<ScenesResponse> ?: return null
        val current = localDataManager.getUnlockedScenes()
        val unlocked = ScenesResponse(result.data.scenes - current.scenes, result.data.content - current.content)
        if (force) {
            localDataManager.setUnlockedScenes(result.data)
        } else {
            localDataManager.appendUnlockedScenes(unlocked)
        }
        if (unlocked.isNotEmpty()) {
            storeBus.postSticky(OnContentHasBeenUnlocked(unlocked.scenes, unlocked.content))
            storeBus.post(ShopDataHasUpdatedEvent())
        }
        return result.data
    }

    /**
     * Reloads scenes and content from the server (after the app was in the background) and tells
     * the shop to redraw when any pack's state changed.
     */
    suspend fun shouldShopUpdate() {
        val before = packStates()
        refreshUnlockedScenes()
        getShopContent(true, false, null)
        if (packStates() != before) {
            storeBus.post(ShopShouldUpdate(true))
        }
    }

    private fun packStates() = localDataManager.getLocalPacksData(true)?.packs?.map { it.packId to it.state }

    companion object {
        private val TAG = ShopManager::class.java.simpleName

        @Volatile
        private var instance: ShopManager? = null

        fun getInstance(app: Application): ShopManager {
            return instance ?: synchronized(this) {
                instance ?: ShopManager(app).also {
                    instance = it
                }
            }
        }
    }
}
