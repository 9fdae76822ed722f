/*
 * Covers how the shop starts: initialising it from the game, opening it through the bridge,
 * loading and showing it, and surviving recreation. It also covers opening a pack's details page
 * and the dialogs for an error, going offline and having nothing to show. Each test starts the
 * game through ShopPlayer and opens the shop from the intent the bridge started. It then uses
 * settle to run the main looper until the expected screen or dialog appears. data always reads the
 * LocalDataManager of the current game's application, and tearDown closes every opened shop and
 * clears StoreApp's string overrides.
 */
package com.renratia.lifeshop

import android.view.View
import android.widget.TextView
import com.renratia.lifeshop.ShopPlayer.bridge
import com.renratia.lifeshop.ShopPlayer.closeShops
import com.renratia.lifeshop.ShopPlayer.details
import com.renratia.lifeshop.ShopPlayer.detailsOpen
import com.renratia.lifeshop.ShopPlayer.dialogMessage
import com.renratia.lifeshop.ShopPlayer.game
import com.renratia.lifeshop.ShopPlayer.offline
import com.renratia.lifeshop.ShopPlayer.openShop
import com.renratia.lifeshop.ShopPlayer.player
import com.renratia.lifeshop.ShopPlayer.rows
import com.renratia.lifeshop.ShopPlayer.sent
import com.renratia.lifeshop.ShopPlayer.settle
import com.renratia.lifeshop.ShopPlayer.startGame
import com.renratia.lifeshop.ShopPlayer.tapDialogButton
import com.renratia.lifeshop.events.NetworkState
import com.renratia.lifeshop.events.OnConnectionDidChangeEvent
import com.renratia.lifeshop.events.storeBus
import com.renratia.lifeshop.model.LocalDataManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * U1, U2, U9, S1, S8: the game initialises the shop and opens it; the shop checks the version,
 * loads and shows itself, or shows the dialog its failure calls for.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = StoreApp::class)
class ShopLoadTest {
    private val data get() = LocalDataManager.getInstance(game.application)

    @After
    fun tearDown() {
        closeShops()
        StoreApp.strings.clear()
    }

    @Test
    fun theGameOpensTheShopWhichLoadsAndShowsItself() {
        startGame()
        // Re-initialises with MOCK, required version 7 and unpublished packs included, over the
        // MOCK, 1 and false that startGame used.
        bridge.initializeShop("Mock", 7, true)
        assertEquals(ShopMode.MOCK, data.currentShopEnv())
        assertTrue(data.requiredVersion == 7 && data.includeUnpublished)
        // Pack data loads asynchronously, so the test waits for it; the mock data holds 11 packs.
        settle { data.getLocalPacksData() != null }
        assertEquals(11, data.getLocalPacksData()!!.packs.size)

        bridge.showShop("menu", "Bop City")
        val started = shadowOf(game).peekNextStartedActivityForResult()
        // showShop starts ShopActivity for result with request code 755; peeking leaves the intent
        // queued, so openShop, given an empty call, starts the activity from this same intent.
        assertEquals(ShopActivity::class.java.name to 755, started.intent.component!!.className to started.requestCode)
        // A plain showShop passes the map id, the analytics context and open_details set to false.
        assertEquals(listOf("Bop City", "menu", false), listOf("shop_map_id", "analytics_context", "open_details").map { started.intent.extras!!.get(it) })
        val shop = openShop { }.get()

        assertTrue(ShopPlayer.sawLoadingScreen)
        // The rows map keeps view order, so this also checks the order of the rows.
        assertEquals(listOf("Wishlist", "Districts", "Playsets", "multipack"), shop.rows().keys.toList())
        // The curtain fades on its own clock; the map shows once its images are done.
        settle { shop.findViewById<View>(R.id.shop_curtain).visibility == View.GONE && shop.findViewById<View>(R.id.shop_map).visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, shop.findViewById<View>(R.id.shop_map).visibility)
        // What the player sees: the list's root opaque and shown.
        val list = shop.supportFragmentManager.findFragmentByTag("shopfragment")!!.requireView()
        assertTrue("alpha ${list.alpha}", list.alpha == 1f && list.isShown)
        // player reads the activity's lazy musicPlayer by reflection.
        assertTrue(shop.player("musicPlayer").isPlaying)
        assertEquals(listOf("true"), sent("LifeShopDidLoad"))
        assertEquals(listOf("true"), sent("LifeShopMessageHasFreeContentChanged"))
        // The content was stored before the shop opened, and opening marks it seen.
        assertEquals(emptyList<String>(), sent("LifeShopMessageHasUnseenContentChanged"))
    }

    @Test
    fun aShopRecreatedWhileLoadingOrOpenLoadsShowsItselfAndStaysOpen() {
        startGame()
        bridge.showShop("test", "")
        val shop = Robolectric.buildActivity(ShopActivity::class.java, shadowOf(game).nextStartedActivityForResult.intent).setup()
        assertEquals(View.VISIBLE, shop.get().findViewById<View>(R.id.load_indicator).visibility)
        // Turning the device recreates the shop, first while it loads and then once it shows.
        repeat(2) {
            shop.recreate()
            settle { shop.get().rows().isNotEmpty() && shop.get().findViewById<View>(R.id.shop_curtain).visibility == View.GONE }
            assertTrue(shop.get().rows().isNotEmpty() && shop.get().player("musicPlayer").isLooping)
            assertEquals(View.GONE, shop.get().findViewById<View>(R.id.shop_curtain).visibility)
        }
        // Recreation sends no closed message; only the final destroy sends
        // LifeShopMessageShopClosed, and only once.
        assertEquals(emptyList<String>(), sent("LifeShopMessageShopClosed"))
        shop.pause().stop().destroy()
        assertEquals(1, sent("LifeShopMessageShopClosed").size)
    }

    @Test
    fun theDetailsPageOpensOnlyForAPackTheShopHolds() {
        startGame()
        bridge.showShopOnPackDetailsScreen("menu", "Bop City")
        // Bop City is not a pack, so open_details is false; the default of true means the
        // assertion fails if the extra is missing.
        assertFalse(shadowOf(game).nextStartedActivityForResult.intent.getBooleanExtra("open_details", true))

        val shop = openShop { showShopOnPackDetailsScreen("menu", "pack.town") }.get()
        settle { shop.detailsOpen() }
        assertEquals("Town", shop.details()!!.requireView().findViewById<TextView>(R.id.detail_header_title).text)
        closeShops()

        // The welcome pack is hidden once unlocked: the shop opens on its list.
        val other = openShop { showShopOnPackDetailsScreen("menu", "pack.freewelcome") }.get()
        // A condition that never holds just runs the looper for one second, long enough for a
        // details page to have opened if it were going to.
        settle(1000) { false }
        assertTrue(other.rows().isNotEmpty() && other.details() == null && !other.isFinishing)
    }

    @Test
    fun anErrorDialogClosedWhileOfflineClosesTheShop() {
        // The server URL points at localhost port 1, where nothing is expected to listen, so the
        // PRODUCTION load fails with the unknown error dialog.
        StoreApp.strings["lifeserver_url"] = "http://localhost:1/"
        startGame("PRODUCTION")
        val shop = openShop().get()
        assertEquals(shop.getString(R.string.shop_dialog_unknown_error), dialogMessage())
        tapDialogButton()
        // While online, closing the error dialog leaves the shop open.
        assertFalse(shop.isFinishing)

        offline()
        // offline() clears the active network and this event announces the loss; together they
        // bring up the offline dialog, whose button closes the shop.
        storeBus.post(OnConnectionDidChangeEvent(NetworkState.NETWORK_GONE))
        assertEquals(shop.getString(R.string.shop_dialog_offline), dialogMessage())
        tapDialogButton()
        settle { shop.isFinishing }
        assertTrue(shop.isFinishing)
        // Here the closed message carries "false", while after a MOCK load ShopScreenTest sees
        // "true".
        assertEquals(listOf("false"), sent("LifeShopMessageShopClosed"))
    }

    @Test
    fun nothingToShowGivesTheStoreUnavailableDialogWhichClosesTheShop() {
        startGame()
        settle { data.getLocalPacksData() != null }
        // Left: a locked pack without a price, which is nothing to show.
        data.getLocalPacksData()!!.packs.map { it.packId }.minus("pack.standalone.cafe").forEach { data.appendLocallyHiddenPack(it) }
        val shop = openShop().get()
        assertEquals(shop.getString(R.string.shop_dialog_store_unavailable), dialogMessage())
        // The list fragment is never added when there is nothing to show.
        assertNull(shop.supportFragmentManager.findFragmentByTag("shopfragment"))
        tapDialogButton()
        settle { shop.isFinishing }
        assertEquals(1, sent("LifeShopMessageShopClosed").size)
    }
}
