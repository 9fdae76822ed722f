/*
 * Caches one LifeShopServerContent loaded through ShopManager and answers UI queries from it: map
 * models, product lookups and pack unlock checks. getShopContent replaces the cache and puts the
 * favorite category first when favorites are on. getMapModel loads lazily only while the cached
 * map is empty. Toggling a favorite rewrites the cache, persists the change, posts the pack to
 * favoriteLiveData and sends an analytics event.
 */
package com.renratia.lifeshop.shop

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.renratia.lifeshop.events.AnalyticsEvent
import com.renratia.lifeshop.events.storeBus
import com.renratia.lifeshop.extensions.serverMapItemToMapItemModel
import com.renratia.lifeshop.model.IAPState
import com.renratia.lifeshop.model.LifeShopItemModel
import com.renratia.lifeshop.model.LifeShopServerContent
import com.renratia.lifeshop.model.LifeShopServerItem
import com.renratia.lifeshop.model.LocalDataManager
import com.renratia.lifeshop.model.MapItemModel
import com.renratia.lifeshop.model.RemoteConfigurationManager
import com.renratia.lifeshop.utils.logDebug

class ShopViewModel(application: Application): AndroidViewModel(application) {
    /**
     * Starts with empty lists, so lookups made before any load find nothing. For example,
     * getProductDetail would throw at this point.
     */
    private var data: LifeShopServerContent = LifeShopServerContent(emptyList(), emptyList(), emptyList())
    private val shopManager = ShopManager.getInstance(application)
    private val localDataManager = LocalDataManager.getInstance(application)
    val favoriteLiveData = MutableLiveData<LifeShopServerItem>()

    suspend fun updateIapStates() {
        // This replaces the cache without prepending the favorite category, unlike getShopContent.
        data = shopManager.getShopContent(false, false, null)
    }

    suspend fun getMapModel(): List<MapItemModel> {
        logDebug(TAG, "getMapModel()")
        // Only an empty map triggers a load. Once a nonempty map is cached, later calls reuse it.
        if(data.map.isEmpty()) {
            getShopContent()
        }
        return serverMapItemToMapItemModel(data.map, data.packs)
    }

    fun changePackFavoriteStatus(packId: String, newStatus: Boolean, triggerFrom: String) {
        // Find the pack and recreate the immutable data
        val mutablePacks: MutableList<LifeShopServerItem> = ArrayList(data.packs)
        // The packId must be present in the cached packs. Otherwise indexOfFirst returns -1 and
        // the next line throws.
        val indexToChange = mutablePacks.indexOfFirst { it.packId == packId }
        // The ArrayList copy holds the same item objects, so this flag changes on the instance
        // that the old list also holds.
        mutablePacks[indexToChange].isFavorited = newStatus
        val changedPack = mutablePacks[indexToChange]
        data = LifeShopServerContent(data.map, mutablePacks, data.categories)
        // Persist favorite change in preference.
        localDataManager.persistPackFavoriteStatusChange(packId, newStatus)
        // Notify listeners for UI updates.
        favoriteLiveData.postValue(changedPack)
        // Send analytics event
        storeBus.post(AnalyticsEvent(when(newStatus) {
            // The event carries the packId under "playset name" and triggerFrom under "context".
            true -> AnalyticsEvent.WISHLIST_HEART_LIKE
            else -> AnalyticsEvent.WISHLIST_HEART_UNLIKE
        }, mapOf("playset name" to changedPack.packId, "context" to triggerFrom)))
    }

    suspend fun getShopContent(useCachedIap: Boolean = false): LifeShopServerContent {
        logDebug(TAG, "getShopContent()")
        // useCachedIap is forwarded, and the other arguments match those in updateIapStates.
        data = shopManager.getShopContent(false, useCachedIap, null)
        // Note: append favorite category at the beginning of the list.
        if(RemoteConfigurationManager.isUsingFavorites) {
            val categories = data.categories.toMutableList()
            // The favorite category goes to index 0, for example [A, B] becomes [Fav, A, B].
            // Because data was just replaced, repeated calls don't stack copies.
            categories.add(0, localDataManager.getFavoriteCategory())
            data.categories = categories
        }
        return data
    }

    /**
     * True if all child packs of a parent is bought open.
     */
    fun isAllChildpacksUnlocked(packIds: List<String>, allPacks: List<LifeShopServerItem>): Boolean {
        // Returns true when no pack is both listed and locked. An empty packIds gives true, and
        // ids missing from allPacks are ignored.
        return allPacks.none {
            packIds.contains(it.packId) && it.state == IAPState.locked
        }
    }

    fun getProductIdForPackId(packId: String): String {
        // Returns an empty string when no pack matches or its productId is null.
        return data.packs.firstOrNull { it.packId == packId }?.productId.orEmpty()
    }

    fun getProductDetail(productId: String): LifeShopItemModel {
        logDebug(TAG, "getProductDetail($productId)")
        // first throws NoSuchElementException when no cached pack has this productId.
        val item = data.packs.first{ it.productId == productId }
        logDebug(TAG, "getProductDetail($productId) -> Cached item is: $item")
        return LifeShopItemModel(item.productId, item.packId, item.sku, item.type,
            item.state, item.metadata, item.thumbnails, item.medias, item.childPacks,
            item.formattedPrice, item.baselinePrice, item.infoModel, item.isFavorited)
    }

    companion object {
        val TAG = ShopViewModel::class.java.simpleName
    }
}
