/*
 * Runs the shop against LifeServerStandIn, which is started once for the whole class. The tests
 * cover the bridge's catalogue load at two app versions, a claim followed by ShopActivity's rows
 * and the messages to the game, the version-lock dialog, registration, and account calls with an
 * unknown token. Each test starts from freshModule, an emptied request log and a new plain
 * Activity as UnityPlayer.currentActivity, so assertRequests sees only that test's requests.
 */
package com.renratia.lifeshop.unity

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.renratia.lifeshop.ShopActivity
import com.renratia.lifeshop.ShopMode
import com.renratia.lifeshop.model.Failure
import com.renratia.lifeshop.model.GooglePayload
import com.renratia.lifeshop.model.IAPState
import com.renratia.lifeshop.model.LifeServerStandIn
import com.renratia.lifeshop.model.LifeServiceFactory
import com.renratia.lifeshop.model.LocalDataManager
import com.renratia.lifeshop.model.ProductReceipt
import com.renratia.lifeshop.model.RegisterProductRequest
import com.renratia.lifeshop.model.Success
import com.renratia.lifeshop.model.freshModule
import com.renratia.lifeshop.ShopPlayer.readString
import com.renratia.lifeshop.model.waitFor
import com.renratia.lifeshop.shop.ShopItemViewAdapter
import com.renratia.lifeshop.shop.dialogs.LifeUpdateWorldDialog
import com.unity3d.player.UnityPlayer
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import retrofit2.HttpException

/** The shop bridge, ShopActivity and the module's own life service against the life server stand-in. */
@RunWith(RobolectricTestRunner::class)
class LifeServerShopTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private lateinit var game: Activity

    companion object {
        @BeforeClass @JvmStatic fun startServer() = LifeServerStandIn.start()
        @AfterClass @JvmStatic fun stopServer() = LifeServerStandIn.stop()
    }

    @Before
    fun setUp() {
        freshModule()
        LifeServerStandIn.requests.clear()
        game = Robolectric.buildActivity(Activity::class.java).setup().get()
        UnityPlayer.currentActivity = game
    }

    /**
     * Maps each stored pack's id to its IAPState, or gives null while no packs are stored, which
     * the waitFor calls poll on.
     */
    private fun storedPacks() = LocalDataManager.getInstance(app).getLocalPacksData(true)?.packs?.associate { it.packId to it.state }

    @Test
    fun initializeShopInProductionLoadsTheServersCatalogue() {
        val bridge = TocaLifeShopNativeBridge.getInstance(app)
        bridge.initializeShop("PRODUCTION", 1, false)
        waitFor("the catalogue") { storedPacks() != null }
        // At version 1 pack.wardrobe has no stored state and pack.hospital is incompatible; at
        // version 99 wardrobe gets a state and hospital is only locked.
        assertEquals(null, storedPacks()!!["pack.wardrobe"])
        assertEquals(IAPState.incompatible, storedPacks()!!["pack.hospital"])

        bridge.initializeShop("PRODUCTION", 99, true)
        waitFor("the catalogue for version 99") { storedPacks()!!["pack.wardrobe"] != null }
        assertEquals(IAPState.locked, storedPacks()!!["pack.hospital"])
        // Each initializeShop call made one GET /shop/mock, and both were answered 200.
        LifeServerStandIn.assertRequests("GET /shop/mock -> 200", "GET /shop/mock -> 200")
    }

    @Test
    fun shopActivityInProductionShowsTheCatalogueAndTheGameGetsTheClaimedScenes() {
        val service = LifeServiceFactory.getLifeService(app, ShopMode.PRODUCTION)
        // A token is fetched first, since account calls made with a token the server does not know
        // fail with 401, as the last test shows.
        assertTrue(runBlocking { requestToken(app) }.isNotEmpty())
        val receipt = ProductReceipt("GooglePlay", "order-1", GooglePayload("{}", "signature"))
        val claim = runBlocking { service.claimProduct(RegisterProductRequest(null, "life.sku.bundle", receipt)) }
        // The claim answers the scenes Town and Park, the same pair the game later receives.
        assertEquals(listOf("Town", "Park"), (claim as Success).data.scenes)

        val bridge = TocaLifeShopNativeBridge.getInstance(app)
        bridge.onApplicationPause(false)
        bridge.initializeShop("PRODUCTION", 1, false)
        bridge.showShop("test", "")
        // Robolectric records the activity that showShop starts for result instead of launching
        // it, so the test builds ShopActivity from that intent.
        val shop = Robolectric.buildActivity(ShopActivity::class.java, shadowOf(game).nextStartedActivityForResult.intent).setup().get()
        waitFor("the shop") { shop.supportFragmentManager.findFragmentByTag("shopfragment")?.view != null }

        // Maps each tagged row to its items as packId and IAPState pairs.
        val rows = rows(shop.window.decorView).associate { it.tag to (it.adapter as ShopItemViewAdapter).items.map { item -> item.packId to item.state } }
        // pack.town shows as unlocked, and pack.wardrobe, which has no state at version 1, shows
        // in no row.
        assertTrue(rows.values.flatten().contains("pack.town" to IAPState.unlocked))
        assertTrue(rows.values.flatten().none { it.first == "pack.wardrobe" })
        // The first scenes message holds Town and Park with two content ids, as compact JSON with
        // scenes before content.
        assertEquals(listOf("TocaLifeShop", "LifeShopMessageScenesUpdated", "{\"scenes\":[\"Town\",\"Park\"],\"content\":[\"bundle.sticker\",\"town.characters\"]}"),
                UnityPlayer.sentMessages.first { it[1] == "LifeShopMessageScenesUpdated" })
        assertTrue(UnityPlayer.sentMessages.contains(listOf("TocaLifeShop", "LifeShopDidLoad", "true")))
    }

    /**
     * Walks the view tree depth first. A RecyclerView with a String tag is kept and not searched
     * further. An untagged one is searched like any ViewGroup, and other leaves give nothing.
     */
    private fun rows(view: View): List<RecyclerView> = when {
        view is RecyclerView && view.tag is String -> listOf(view)
        view is ViewGroup -> (0 until view.childCount).flatMap { rows(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun aLockedVersionShowsTheUpdateDialog() {
        // Robolectric's package info now reports versionName 0.9-beta, which the POST /version
        // check answers as locked.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).versionName = "0.9-beta"
        LocalDataManager.getInstance(app).updateShopEnv(ShopMode.PRODUCTION)
        Robolectric.buildActivity(ShopActivity::class.java).setup()
        waitFor("the update dialog") { ShadowDialog.getLatestDialog() is LifeUpdateWorldDialog }
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        LifeServerStandIn.assertRequests("POST /version -> 200")
    }

    @Test
    fun registerRegistersOnceAndNeverOnTheMockPlatform() {
        val bridge = TocaLifeShopNativeBridge.getInstance(app)
        bridge.register()
        // With the activity as set up, register sends nothing; the sleep gives any request 300 ms
        // to reach the log before it is checked empty.
        Thread.sleep(300)
        LifeServerStandIn.assertRequests()

        // A new activity given readString("platform", "Kindle") becomes the current one, and with
        // it register does reach the server.
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity::class.java).setup().get().readString("platform", "Kindle")
        bridge.register()
        waitFor("the registration") { getLifePrefs(app).getBoolean(LIFE_SERVER_HAS_REGISTERED, false) }
        bridge.register()
        // The third register, made after registration was stored in the life prefs, adds no
        // request, so the log holds one account and one standalone registration.
        Thread.sleep(300)
        LifeServerStandIn.assertRequests("POST /accounts -> 200", "POST /products/standalone -> 200")
    }

    @Test
    fun accountCallsWithAnUnknownTokenFailWith401() {
        getLifePrefs(app).edit().putString(LIFE_SERVER_TOKEN_KEY, "unknown").commit()
        val service = LifeServiceFactory.getLifeService(app, ShopMode.PRODUCTION)
        val scenes = runBlocking { service.getUnlockedScenes() }
        // The 401 is the code of an HttpException found in the cause of the Failure's exception.
        assertEquals(401, ((scenes as Failure).exception.cause as HttpException).code())
        assertTrue(runBlocking { service.registerStandalone(app.packageName) } is Failure)
        // Registering asked to retry then does so with a new account's token.
        LifeServerStandIn.requests.clear()
        assertTrue(runBlocking { registerInCloud(app, retryOnUnauthorized = true) })
        LifeServerStandIn.assertRequests("POST /products/standalone -> 401", "POST /accounts -> 200", "POST /products/standalone -> 200")
    }
}
