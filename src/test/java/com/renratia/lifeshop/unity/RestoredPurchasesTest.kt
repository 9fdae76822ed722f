/*
 * Runs the shop's load twice with one Store of five purchases. Each time it checks what is
 * fulfilled, which skus end up registered and how many scenes messages reach the game. The bridge
 * first loads in MOCK mode so that shop content is stored. LocalDataManager is then seeded with
 * server unlocks and a registered sku, and each load passes Store to the suspend initializeShop.
 */
package com.renratia.lifeshop.unity

import android.app.Activity
import com.renratia.lifeshop.ShopPlayer.settle
import com.renratia.lifeshop.iap.IAPProductInfo
import com.renratia.lifeshop.iap.IAPProductManager
import com.renratia.lifeshop.iap.PurchaseData
import com.renratia.lifeshop.iap.PurchaseResult
import com.renratia.lifeshop.iap.PurchaseState
import com.renratia.lifeshop.model.GooglePayload
import com.renratia.lifeshop.model.LocalDataManager
import com.renratia.lifeshop.model.ScenesResponse
import com.renratia.lifeshop.model.freshModule
import com.unity3d.player.UnityPlayer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import kotlin.jvm.internal.Ref

/**
 * The restored purchases of the shop's load (U1, S1): what the store still holds is claimed on the
 * server once, registered skus are only fulfilled, unlocked packs are skipped, and the game is told
 * once of everything the claims unlocked.
 */
@RunWith(RobolectricTestRunner::class)
class RestoredPurchasesTest {
    /** A test-only store holding paid purchases from earlier runs; it records each fulfilment. */
    class Store(private val updates: List<PurchaseData>) : IAPProductManager {
        /**
         * Each fulfillPurchase appends productId and success in call order, so the asserts check
         * order as well as content.
         */
        val fulfilled = mutableListOf<Pair<String, Boolean>>()
        override val storeName = "TestStore"
        override fun initialize(callback: () -> Unit) = callback()
        override fun isIapEnabled() = true
        override suspend fun getPurchaseUpdates() = updates
        override suspend fun getProductInfo(skus: List<String>) = emptyList<IAPProductInfo>()
        /**
         * A load starts no purchase; trying one would throw here.
         */
        override suspend fun requestPurchase(sku: String, activity: Activity?): PurchaseResult = throw UnsupportedOperationException()
        override suspend fun fulfillPurchase(purchaseData: PurchaseData, success: Boolean) {
            fulfilled += purchaseData.productId to success
        }
    }

    /**
     * Order id and token derive from the sku, so life.sku.town gives order.life.sku.town and
     * token.life.sku.town; state defaults to PURCHASED.
     */
    private fun purchase(sku: String, state: PurchaseState = PurchaseState.PURCHASED) = PurchaseData(orderId = "order.$sku",
        productId = sku, purchaseTime = 0, purchaseToken = "token.$sku", purchaseState = state, originalJson = "{}", payload = GooglePayload("{}", ""))

    private fun TocaLifeShopNativeBridge.load(store: Store) {
        UnityPlayer.sentMessages.clear()
        // The load runs as a job on Dispatchers.Main, and settle waits until it is completed;
        // sentMessages is cleared first so that each load's messages are counted alone.
        val load = GlobalScope.launch(Dispatchers.Main) { initializeShop(Ref.BooleanRef().apply { element = true }, store) }
        settle { load.isCompleted }
    }

    /**
     * Gives the JSON payload, the third element, of each scenes message since the last clear.
     */
    private fun scenesUpdated() = UnityPlayer.sentMessages.filter { it[1] == "LifeShopMessageScenesUpdated" }.map { it[2] }

    @Test
    fun restoredPurchasesAreClaimedOnceAndTheGameToldOnce() {
        freshModule()
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val bridge = TocaLifeShopNativeBridge.getInstance(UnityPlayer.currentActivity.application)
        bridge.onApplicationPause(false)
        bridge.initializeShop("MOCK", 1, false)
        val data = LocalDataManager.getInstance(UnityPlayer.currentActivity.application)
        settle { data.getLocalPacksData(true) != null }
        // The server's own unlocks are known already: only the claims unlock something new.
        data.setUnlockedScenes(ScenesResponse(listOf("bogus.scene.1", "bogus.scene.2"), listOf("bogus.content.1", "bogus.content.2")))
        // life.sku.studio counts as registered already, so it is only fulfilled.
        data.storeRegisteredSkus(setOf("life.sku.studio"))
        // pack.park is unlocked in the shop content.
        val store = Store(listOf(purchase("life.sku.salon"), purchase("life.sku.town"), purchase("life.sku.studio"),
            purchase("life.sku.park"), purchase("life.sku.wardrobe", PurchaseState.PENDING)))

        bridge.load(store)
        // salon and town are claimed and studio is only fulfilled; park, whose pack is unlocked,
        // and the PENDING wardrobe purchase are not fulfilled.
        assertEquals(listOf("life.sku.salon" to true, "life.sku.town" to true, "life.sku.studio" to true), store.fulfilled)
        assertEquals(setOf("life.sku.salon", "life.sku.town", "life.sku.studio"), data.getRegisteredSkus())
        // The two claims give a single message whose scenes start with the seeded ones, so the
        // message lists the known scenes, not only the new ones.
        assertEquals(1, scenesUpdated().size)
        assertTrue(scenesUpdated()[0], scenesUpdated()[0].startsWith("{\"scenes\":[\"bogus.scene.1\",\"bogus.scene.2\""))

        store.fulfilled.clear()
        bridge.load(store)
        // All three skus are registered now, so the second load fulfils them again without claims
        // and sends no scenes message.
        assertEquals("registered: fulfilled, never claimed again", listOf("life.sku.salon" to true, "life.sku.town" to true, "life.sku.studio" to true), store.fulfilled)
        assertEquals(emptyList<String>(), scenesUpdated())
        bridge.onApplicationPause(true)
    }
}
