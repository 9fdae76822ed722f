/*
 * Tests buying and redeeming packs from a pack's details page under Robolectric, driving the shop
 * through the ShopHarness helpers and checking the dialog text, analytics lines, unlocked data and
 * messages sent to the game. For Google Play, playStore swaps a PaidPlayStore into the Google
 * manager's billingClient field by reflection, and closeShops puts the real client back after each
 * test. Every shop opened through open is recorded so closeShops can destroy it. PaidPlayStore
 * answers most billing calls at once, but posts the purchase flow's answer to the main looper or
 * holds it until the test runs it. Redeem tests install a sibling provider for SIBLING and feed
 * activity results back to the shop.
 */
package com.renratia.lifeshop.shop

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.os.Handler
import android.view.View
import android.widget.TextView
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.PriceChangeConfirmationListener
import com.android.billingclient.api.PriceChangeFlowParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchaseHistoryResponseListener
import com.android.billingclient.api.PurchasesResponseListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener
import com.renratia.life.world.SiblingProvider
import com.renratia.lifeshop.R
import com.renratia.lifeshop.ShopActivity
import com.renratia.lifeshop.ShopHarness.buy
import com.renratia.lifeshop.ShopHarness.openDetails
import com.renratia.lifeshop.ShopHarness.tapBuy
import com.renratia.lifeshop.ShopMode
import com.renratia.lifeshop.ShopPlayer.analytics
import com.renratia.lifeshop.ShopPlayer.dialogMessage
import com.renratia.lifeshop.ShopPlayer.settle
import com.renratia.lifeshop.StoreApp
import com.renratia.lifeshop.iap.AmazonIAPManager
import com.renratia.lifeshop.iap.GoogleIAPManager
import com.renratia.lifeshop.iap.MockIAPManager
import com.renratia.lifeshop.iap.SamsungIAPManager
import com.renratia.lifeshop.iap.getIAPManager
import com.renratia.lifeshop.model.IAPState
import com.renratia.lifeshop.model.LocalDataManager
import com.renratia.lifeshop.shop.dialogs.LifePurchaseResultDialog
import com.unity3d.player.UnityPlayer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers

/**
 * S3 buy and S4 redeem from a pack's details page, as a player does it: the game opens the shop on
 * the pack, the player taps buy and reads the dialog; the game reads the analytics and messages.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = StoreApp::class)
class BuyAndRedeemTest {
    /**
     * Holds every controller opened by open, so closeShops can tear each one down even when an
     * assertion fails midway.
     */
    private val shops = mutableListOf<ActivityController<ShopActivity>>()
    private val app get() = RuntimeEnvironment.getApplication()
    private val google get() = GoogleIAPManager.getInstance(app)
    /**
     * Lazy, so the field is read on first touch: in playStore before the swap, or in closeShops,
     * where a test that never swapped just reads the real client and writes it back.
     */
    private val realClient by lazy { ReflectionHelpers.getField<BillingClient>(google, "billingClient") }

    /**
     * Opens the details page of packId on the given platform, records the controller and returns
     * the activity.
     */
    private fun open(packId: String, platform: String = "Mock") = openDetails(packId, platform).also { shops += it }.get()

    @After
    fun closeShops() {
        // Runs pause, stop and destroy in the order Android ends an activity.
        shops.forEach { it.pause().stop().destroy() }
        shops.clear()
        ReflectionHelpers.setField(google, "billingClient", realClient)
        // Drops string overrides such as the lifeserver_url set by the server-refusal test.
        StoreApp.strings.clear()
    }

    /** Plays Google Play paid by the player (a test-only store), installed in the Google manager. */
    private fun playStore(sku: String) = PaidPlayStore(google, sku).also {
        realClient // kept to be put back after the test
        ReflectionHelpers.setField(google, "billingClient", it)
        ReflectionHelpers.setField(google, "skuDetails", listOf(it.details(sku)))
    }

    /**
     * Keeps the distinct analytics lines mentioning "Purchase Error" and asserts exactly one,
     * carrying the code; for "Unknown" the line must contain "error code":"Unknown".
     */
    private fun purchaseError(code: String) = analytics().filter { "Purchase Error" in it }.distinct().let {
        assertTrue(it.toString(), it.size == 1 && "\"error code\":\"$code\"" in it[0])
    }

    @Test
    fun buyingWithEachPlatformsStoreEndsInThePurchaseErrorUnpaid() {
        // Each triple is the platform, the manager class getIAPManager must pick for it, and the
        // expected error code.
        for ((platform, manager, error) in listOf(
            Triple("Mock", MockIAPManager::class.java, "Unknown"),
            Triple("Kindle", AmazonIAPManager::class.java, "Unknown"),
            Triple("SamsungStore", SamsungIAPManager::class.java, "Unknown"),
            // No Play Store under Robolectric: billing is unavailable.
            Triple("GooglePlay", GoogleIAPManager::class.java, "PurchasingUnavailable"))) {
            val shop = open("pack.town", platform)
            assertTrue(platform, manager.isInstance(getIAPManager(app)))
            // The Samsung toggle must be visible exactly when the platform is SamsungStore.
            assertEquals(platform, platform == "SamsungStore", shop.findViewById<View>(R.id.toggle_samsung_iap).visibility == View.VISIBLE)
            assertEquals(platform, shop.getString(R.string.shop_dialog_purchase_error), shop.buy())
            purchaseError(error)
            // Closes and clears this platform's shop before the next one, so the @After call finds
            // nothing left to destroy.
            closeShops()
        }
    }

    @Test
    fun paidPurchaseIsClaimedFulfilledUnlockedAndToldToTheGame() {
        // Defaults: launch and flow answer OK with state 0, so the purchase completes.
        val store = playStore("life.sku.town")
        val shop = open("pack.town", "GooglePlay")
        assertEquals(shop.getString(R.string.shop_purchase_success), shop.buy())
        // The token is built by purchase() from the sku, giving "token.life.sku.town".
        assertEquals(listOf("token.life.sku.town"), store.acknowledged)
        assertTrue(LocalDataManager.getInstance(app).getUnlockedScenes().scenes.containsAll(listOf("bogus.scene.1", "bogus.scene.2")))
        assertTrue(analytics().any { "Store Content Unlock" in it && "\"context\":\"purchase\"" in it })
        // The game message arrives later, so this waits for a message whose second entry, the
        // method name, matches.
        settle { UnityPlayer.sentMessages.any { it[1] == "LifeShopMessageScenesUpdated" } }
        assertTrue(UnityPlayer.sentMessages.toString(), UnityPlayer.sentMessages.contains(listOf("TocaLifeShop",
            "LifeShopMessageScenesUpdated", "{\"scenes\":[\"bogus.scene.1\",\"bogus.scene.2\"],\"content\":[]}")))
    }

    @Test
    fun pendingPurchaseShowsThePendingMessageAndUnlocksNothing() {
        // State 4 makes the purchase pending.
        val store = playStore("life.sku.town").apply { state = 4 }
        val shop = open("pack.town", "GooglePlay")
        assertEquals(shop.getString(R.string.shop_purchase_pending, "Town"), shop.buy())
        assertTrue(analytics().any { "Content Pending" in it })
        assertTrue(store.acknowledged.isEmpty())
    }

    @Test
    fun storeAnswersMapToTheirDialogAndAnalyticsError() {
        val store = playStore("life.sku.town")
        val shop = open("pack.town", "GooglePlay")
        // Set after opening, so launching still succeeds and only the posted answer carries the
        // cancel; a null from buy means no dialog showed.
        store.flowCode = BillingResponseCode.USER_CANCELED
        assertNull("cancel just closes", shop.buy())
        purchaseError("UserCancelled")
        // A launch that fails must not be answered with the result of the one before.
        for ((code, error) in listOf(BillingResponseCode.ITEM_ALREADY_OWNED to "AlreadyPurchased", BillingResponseCode.ERROR to "Unknown")) {
            // A non-OK launchCode makes launchBillingFlow return that code and post no answer, so
            // the dialog can only come from the launch result.
            store.launchCode = code
            // A condition that never holds lets settle run the looper for the whole 200 ms, so
            // work from the previous buy ends first.
            settle(200) { false }
            assertEquals(shop.getString(R.string.shop_dialog_purchase_error), shop.buy())
            purchaseError(error)
        }
    }

    @Test
    fun aPurchaseLaunchedAgainWhileOneRunsLeavesOnlyItsResultShowing() {
        // With hold set, the purchase answer waits in held instead of being posted.
        val store = playStore("life.sku.town").apply { hold = true }
        val shop = open("pack.town", "GooglePlay")
        shop.tapBuy()
        // Waits until launchBillingFlow has stored the answer.
        settle { store.held != null }
        // The kids PIN passes while the store still has the purchase open.
        shadowOf(shop).callOnActivityResult(999, Activity.RESULT_OK, null)
        settle(300) { false }
        // Delivers the held OK answer with a purchased purchase after the PIN result.
        store.held!!.run()
        // Message texts of the distinct purchase result dialogs still showing.
        val showing = { ShadowDialog.getShownDialogs().filterIsInstance<LifePurchaseResultDialog>().distinct().filter { it.isShowing }
            .map { it.findViewById<TextView>(android.R.id.message).text.toString() } }
        settle { showing() == listOf(shop.getString(R.string.shop_purchase_success)) }
        assertEquals(listOf(shop.getString(R.string.shop_purchase_success)), showing())
    }

    @Test
    fun claimRefusedByTheServerIsNotFulfilled() {
        val store = playStore("life.sku.town")
        val shop = open("pack.town", "GooglePlay")
        // Set after the shop opens, with STAGE mode, so the claim for this buy is sent to this
        // local address; the test expects NotServerValidated and no acknowledgement.
        StoreApp.strings["lifeserver_url"] = "http://127.0.0.1:9/"
        LocalDataManager.getInstance(app).updateShopEnv(ShopMode.STAGE)
        assertEquals(shop.getString(R.string.shop_dialog_purchase_error), shop.buy())
        purchaseError("NotServerValidated")
        assertTrue(store.acknowledged.isEmpty())
    }

    @Test
    fun redeemLaunchesTheSiblingAppAndUnlocksItsPacksOnResult200() {
        val sibling = SiblingProvider.install(SIBLING).apply { redeemStatus = "launch" }
        val shop = open("pack.cafe")
        shop.tapBuy()
        val started = shadowOf(shop).nextStartedActivityForResult
        // Redeem starts the sibling's StandaloneRedeemActivity with request code 100.
        assertEquals(100, started.requestCode)
        assertEquals(ComponentName(SIBLING, "$SIBLING.StandaloneRedeemActivity"), started.intent.component)

        // A cancelled result must end in the purchase error dialog.
        shadowOf(shop).receiveResult(started.intent, Activity.RESULT_CANCELED, null)
        settle { dialogMessage() != null }
        assertEquals(shop.getString(R.string.shop_dialog_purchase_error), dialogMessage())

        sibling.redeemStatus = "registered"
        // Result code 200 with status ok, after the sibling reports "registered", must show the
        // redeem dialog naming "Cafe App" and mark pack.cafe unlocked.
        shadowOf(shop).receiveResult(started.intent, 200, Intent().putExtra("status", "ok"))
        // Waits until the dialog text moves off the earlier error text.
        settle { dialogMessage() != shop.getString(R.string.shop_dialog_purchase_error) }
        assertEquals(shop.getString(R.string.shop_dialog_redeem_result, "Cafe App"), dialogMessage())
        assertEquals(IAPState.unlocked, LocalDataManager.getInstance(app).getLocalPacksData(true)!!.packs.single { it.packId == "pack.cafe" }.state)
    }

    @Test
    fun packsNeedingAnUpdateShowTheUpdateDialogs() {
        // A status the shop does not know: the app is older than the shop.
        SiblingProvider.install(SIBLING).redeemStatus = "old"
        var shop = open("pack.cafe")
        shop.tapBuy()
        assertEquals(shop.getString(R.string.shop_dialog_update_standalone, "Cafe App"), dialogMessage())

        // pack.hospital needs a world update instead, giving a different dialog.
        shop = open("pack.hospital")
        shop.tapBuy()
        assertEquals(shop.getString(R.string.shop_dialog_update_world_to_purchase), dialogMessage())
    }

    companion object {
        /**
         * Package of the sibling app; its redeem activity is SIBLING plus
         * ".StandaloneRedeemActivity".
         */
        const val SIBLING = "com.renratia.standalone.cafe"
    }
}

/**
 * A test-only Google Play that the player pays (the one exception to the unpaid stores): the
 * purchase flow of [sku] ends with [flowCode] and a purchase in [state] (0 purchased, 4 pending),
 * unless launching it answers [launchCode]. Acknowledged purchase tokens are kept.
 */
class PaidPlayStore(private val manager: GoogleIAPManager, private val sku: String) : BillingClient() {
    /**
     * Anything but OK makes launchBillingFlow return that code and post no purchase answer.
     */
    var launchCode = BillingResponseCode.OK
    var flowCode = BillingResponseCode.OK
    /**
     * Written into the purchase JSON as purchaseState.
     */
    var state = 0
    val acknowledged = mutableListOf<String>()
    /** With [hold] set, the purchase flow's answer is kept in [held] until the test runs it. */
    var hold = false
    var held: Runnable? = null

    /**
     * A result carrying only the response code, OK by default.
     */
    private fun result(code: Int = BillingResponseCode.OK) = BillingResult.newBuilder().setResponseCode(code).build()
    /**
     * Each call builds a fresh purchase of the sku with token "token.<sku>", the current state and
     * acknowledged false.
     */
    private fun purchase() = Purchase("{\"orderId\":\"GPA.1\",\"productId\":\"$sku\",\"purchaseState\":$state,\"purchaseToken\":\"token.$sku\",\"acknowledged\":false}", "signature")

    /**
     * Always ready and connected; startConnection calls its listener at once with OK.
     */
    override fun isReady() = true
    override fun getConnectionState() = ConnectionState.CONNECTED
    override fun startConnection(listener: BillingClientStateListener) = listener.onBillingSetupFinished(result())
    override fun endConnection() {}
    override fun isFeatureSupported(feature: String) = result()
    /**
     * Answers at once with details for every requested sku.
     */
    override fun querySkuDetailsAsync(params: SkuDetailsParams, listener: SkuDetailsResponseListener) =
        listener.onSkuDetailsResponse(result(), params.skusList.map { details(it) })

    fun details(sku: String) = SkuDetails("{\"productId\":\"$sku\",\"type\":\"inapp\",\"price\":\"$0.99\"}")

    /**
     * Posting through a Handler delivers the answer after launchBillingFlow has returned, on the
     * main looper the tests drive with settle.
     */
    override fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        if (launchCode == BillingResponseCode.OK) {
            val answer = Runnable { manager.onPurchasesUpdated(result(flowCode), listOf(purchase())) }
            if (hold) held = answer else Handler(activity.mainLooper).post(answer)
        }
        return result(launchCode)
    }

    /**
     * No earlier purchases or history, so only the flow's purchase reaches the manager.
     */
    override fun queryPurchasesAsync(type: String, listener: PurchasesResponseListener) = listener.onQueryPurchasesResponse(result(), emptyList())
    override fun queryPurchaseHistoryAsync(type: String, listener: PurchaseHistoryResponseListener) = listener.onPurchaseHistoryResponse(result(), emptyList())
    /**
     * Records the token and answers OK at once, which lets tests check what was acknowledged.
     */
    override fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) {
        acknowledged += params.purchaseToken
        listener.onAcknowledgePurchaseResponse(result())
    }

    override fun consumeAsync(params: ConsumeParams, listener: ConsumeResponseListener) {}
    /**
     * The synchronous query throws, so any call to it fails the test.
     */
    override fun queryPurchases(type: String) = throw UnsupportedOperationException()
    override fun launchPriceChangeConfirmationFlow(activity: Activity, params: PriceChangeFlowParams, listener: PriceChangeConfirmationListener) {}
}
