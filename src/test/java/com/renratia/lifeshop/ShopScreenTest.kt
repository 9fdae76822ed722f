/*
 * Exercises the loaded MOCK shop as a player would: opening and closing details pages from the map
 * and the rows, the tablet header icons, the free pack dialog and the wishlist. It also covers
 * closing the shop, the kids PIN gate before a purchase, analytics toasts in a test app, and
 * music. Each test starts with startGame and openShop, reads what the game was sent through
 * UnityPlayer.sentMessages and what analytics logged through ShadowLog, and waits for views that
 * change over time with settle. tearDown closes every shop opened through ShopPlayer. The last
 * test opens no shop and instead drives PlayerPreference through a wrapped context whose resources
 * report a chosen Unity version.
 */
package com.renratia.lifeshop

import android.app.Activity
import android.content.ContextWrapper
import android.content.res.Resources
import android.text.Spanned
import android.text.style.StrikethroughSpan
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.renratia.lifeshop.ShopPlayer.analytics
import com.renratia.lifeshop.ShopPlayer.bridge
import com.renratia.lifeshop.ShopPlayer.closeShops
import com.renratia.lifeshop.ShopPlayer.details
import com.renratia.lifeshop.ShopPlayer.detailsOpen
import com.renratia.lifeshop.ShopPlayer.dialog
import com.renratia.lifeshop.ShopPlayer.dialogMessage
import com.renratia.lifeshop.ShopPlayer.game
import com.renratia.lifeshop.ShopPlayer.item
import com.renratia.lifeshop.ShopPlayer.open
import com.renratia.lifeshop.ShopPlayer.openShop
import com.renratia.lifeshop.ShopPlayer.player
import com.renratia.lifeshop.ShopPlayer.pressBack
import com.renratia.lifeshop.ShopPlayer.readString
import com.renratia.lifeshop.ShopPlayer.rows
import com.renratia.lifeshop.ShopPlayer.sent
import com.renratia.lifeshop.ShopPlayer.settle
import com.renratia.lifeshop.ShopPlayer.startGame
import com.renratia.lifeshop.ShopPlayer.tapDialogButton
import com.renratia.lifeshop.ShopPlayer.views
import com.renratia.lifeshop.model.IAPState
import com.renratia.lifeshop.model.LocalDataManager
import com.renratia.lifeshop.model.preference.PlayerPreference
import com.renratia.lifeshop.shop.ShopItemViewAdapter
import com.renratia.lifeshop.shop.dialogs.LifeFreePackRedeemDialog
import com.unity3d.player.UnityPlayer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

/** S2, S5, S6, S7, S10, S11: the player uses the loaded MOCK shop; the game reads its messages and analytics. */
@RunWith(RobolectricTestRunner::class)
class ShopScreenTest {
    private val data get() = LocalDataManager.getInstance(game.application)

    @After
    fun tearDown() = closeShops()

    /**
     * Reads a TextView's text by id inside a details page.
     */
    private fun View.text(id: Int) = findViewById<TextView>(id).text

    @Test
    fun aRowItemOrAMapLocationOpensItsDetailsPageAndCloseOrBackReturnsToTheList() {
        startGame()
        val shop = openShop().get()
        // The first clickable view inside the map is tapped as a map location.
        shop.findViewById<View>(R.id.shop_map).views<View>().first { it.hasOnClickListeners() }.performClick()
        settle { shop.detailsOpen() }
        assertTrue(shop.details()!!.requireView().isShown)
        shop.pressBack()
        settle { shop.details() == null }
        val page = shop.open("Town")
        assertTrue(page.isShown)
        assertEquals("Town", page.text(R.id.detail_header_title))
        // Only the visible info fields count, and Town's mock data shows these five values in this
        // order.
        assertEquals(listOf("1", "2", "3", "40", "12"), page.findViewById<View>(R.id.detail_header_info).views<TextView>().filter { it.visibility == View.VISIBLE }.map { it.text.toString() })
        assertEquals(2, page.findViewById<RecyclerView>(R.id.detail_media_list).adapter!!.itemCount)
        // Town shows a sale: $2.99 as its price and $3.99 as the baseline, which carries exactly
        // one StrikethroughSpan.
        assertEquals("$2.99", page.text(R.id.detail_header_price_label_original))
        val baseline = page.text(R.id.detail_header_price_label_baseline) as Spanned
        assertEquals("$3.99", baseline.toString())
        assertEquals(1, baseline.getSpans(0, baseline.length, StrikethroughSpan::class.java).size)
        assertEquals(shop.getString(R.string.buy_button_buy), page.text(R.id.detail_header_buy_button))

        page.findViewById<View>(R.id.close_button).performClick()
        settle { shop.details() == null }
        assertNull(shop.details())
        assertEquals("Salon", shop.open("Salon").text(R.id.detail_header_title))
        shop.pressBack()
        settle { shop.details() == null }
        // Back from a details page closes only the page, not the shop.
        assertTrue(shop.details() == null && !shop.isFinishing)
    }

    /**
     * The qualifiers give a large landscape screen, on which the details header shows its icon.
     */
    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    fun onATabletTheDetailsPageShowsTheOwnedUpdateOrGiftIcon() {
        startGame()
        val shop = openShop().get()
        // Each pack is paired with the drawable its header icon must show and the buy button's
        // label: owned, update or free.
        for ((name, icon, button) in listOf(
            Triple("Park", R.drawable.owned_icon, R.string.buy_button_owned),
            Triple("Hospital", R.drawable.update_small_icon, R.string.buy_button_update),
            Triple("Morning Bun Bakery", R.drawable.gift_icon, R.string.buy_button_free))) {
            val page = shop.open(name)
            val shown = page.findViewById<ImageView>(R.id.detail_header_icon)
            // createdFromResId tells which drawable resource the ImageView was given; the pack
            // name serves as the assertion message.
            assertEquals(name, icon to View.VISIBLE, shadowOf(shown.drawable).createdFromResId to shown.visibility)
            assertEquals(shop.getString(button), page.text(R.id.detail_header_buy_button))
            // None of these three states shows a price.
            assertEquals(View.GONE, page.findViewById<View>(R.id.detail_header_price_label_original).visibility)
            page.findViewById<View>(R.id.close_button).performClick()
            settle { shop.details() == null }
        }
    }

    @Test
    fun theFreePackDialogUnlocksTheBunBakeryAndTellsTheGame() {
        startGame()
        val shop = openShop().get()
        // The free pack dialog shows on its own once the shop has opened; the test waits for a
        // dialog of that type.
        settle { dialog() is LifeFreePackRedeemDialog }
        assertEquals(shop.getString(R.string.shop_dialog_free_pack), dialogMessage())
        tapDialogButton()
        // The game is told about the unlocked scene BunBakery, with no content, in one JSON
        // message.
        assertEquals("""{"scenes":["BunBakery"],"content":[]}""", sent("LifeShopMessageScenesUpdated").last())
        assertTrue(data.hasUnlockedMorningBunBakery)
        assertTrue(analytics().contains("""[Life World] Store Content Unlock, {"playset name":"pack.morningbunbakery","context":"free"}"""))
        // Two seconds later the shop refreshes: the bakery is owned.
        val bakery = { (shop.rows().getValue("Playsets").adapter as ShopItemViewAdapter).items.first { it.packId == "pack.morningbunbakery" } }
        settle { bakery().state == IAPState.unlocked }
        assertEquals(IAPState.unlocked, bakery().state)
        closeShops()

        // Once unlocked, the bakery opens its (owned) details page, tracked as one click.
        ShadowLog.clear()
        val again = openShop { showShopOnPackDetailsScreen("menu", "pack.morningbunbakery") }.get()
        settle { again.detailsOpen() }
        assertEquals(again.getString(R.string.buy_button_owned), again.details()!!.requireView().text(R.id.detail_header_buy_button))
        assertEquals(1, analytics().count { it.startsWith("[Life World] Store Click") })
        settle(1000) { false }
        // After a second of looper time no dialog shows, so the free pack dialog does not come
        // back once the bakery is unlocked.
        assertNull(dialog())
    }

    @Test
    fun heartsGrowAndShrinkThePersistedWishlistRow() {
        startGame()
        val shop = openShop().get()
        val wishlist = { shop.rows().getValue("Wishlist") }
        // The wishlist row's parent stays hidden while the wishlist is empty.
        val shown = { (wishlist().parent as View).visibility == View.VISIBLE }
        assertFalse(shown())
        // A heart not yet tapped shows the empty heart.
        assertEquals(R.drawable.ic_heart_icon_off, shadowOf(shop.item("Town")!!.findViewById<View>(R.id.rl_favorite).background).createdFromResId)
        shop.item("Town")!!.findViewById<View>(R.id.rl_favorite).performClick()
        // Tapping the heart on Town's row item must show the row and lay out one child in it.
        settle { shown() && wishlist().childCount == 1 }
        assertEquals(1, wishlist().adapter!!.itemCount)
        // The heart on Salon's details page adds a second favourite.
        shop.open("Salon").findViewById<View>(R.id.detail_header_favorite_button).performClick()
        settle { wishlist().adapter!!.itemCount == 2 }
        // Favourites are stored in the order they were tapped.
        assertEquals(listOf("pack.town", "pack.salon"), data.getLocalFavoritesPackIds())
        closeShops()

        val again = openShop().get()
        val reopened = { again.rows().getValue("Wishlist") }
        assertEquals(2, reopened().adapter!!.itemCount)
        repeat(2) {
            // Each pass waits until the row shows 2, then 1 children, and then removes the first
            // shown item through its heart.
            settle { reopened().childCount == 2 - it }
            reopened().getChildAt(0).findViewById<View>(R.id.rl_favorite).performClick()
        }
        settle { (reopened().parent as View).visibility == View.GONE }
        assertEquals(0, reopened().adapter!!.itemCount)
        assertEquals(View.GONE, (reopened().parent as View).visibility)
        assertTrue(data.getLocalFavoritesPackIds().isEmpty())
        // The context of each wishlist tap: row2 for Town's row heart, detail for Salon's page
        // heart, and row1 twice for the two removals made in the wishlist row.
        assertEquals(listOf("row2", "detail", "row1", "row1"), analytics().filter { it.startsWith("TLW Wishlist") }.map { it.substringAfter("\"context\":\"").substringBefore("\"") })
    }

    @Test
    fun backOrTheExitButtonClosesTheShopWithAnalyticsAndTellsTheGame() {
        startGame()
        val shop = openShop().get()
        shop.pressBack()
        // Back first brings up the curtain, and the shop finishes after it.
        assertEquals(View.VISIBLE, shop.findViewById<View>(R.id.shop_curtain).visibility)
        settle { shop.isFinishing }
        assertTrue(shop.isFinishing)
        // The load unlocked the server's scenes, so the shop reports updates.
        assertEquals(listOf("true"), sent("LifeShopMessageShopClosed"))
        // The close event reports its duration as a whole number inside a string.
        assertTrue(analytics().last(), analytics().last().matches(Regex("""\[Life World] Store Close , \{"duration":"\d+"}""")))
        closeShops()

        UnityPlayer.sentMessages.clear()
        // While the application is paused, the shop sends nothing to the game: neither ShopClosed
        // nor DidLoad arrives until onApplicationPause(false) below.
        bridge.onApplicationPause(true)
        val again = openShop().get()
        again.findViewById<View>(R.id.exit_button).performClick()
        settle { again.isFinishing }
        assertTrue(again.isFinishing && sent("LifeShopMessageShopClosed").isEmpty() && sent("LifeShopDidLoad").isEmpty())
        bridge.onApplicationPause(false)
        // The held messages arrive on resume, and this time ShopClosed carries "false".
        assertEquals(listOf("false"), sent("LifeShopMessageShopClosed"))
        assertEquals(listOf("true"), sent("LifeShopDidLoad"))
    }

    @Test
    fun onlyAPassedKidsPinStartsThePurchaseOnTheDetailsPage() {
        startGame()
        // With the bakery marked unlocked, the free pack dialog does not cover the details page.
        data.hasUnlockedMorningBunBakery = true
        val shop = openShop { showShopOnPackDetailsScreen("menu", "pack.town") }.get()
        settle { shop.detailsOpen() }
        // A cancelled result for request code 999 starts nothing, so no dialog shows after 300 ms.
        shadowOf(shop).callOnActivityResult(999, Activity.RESULT_CANCELED, null)
        settle(300) { false }
        assertNull(dialog())
        shadowOf(shop).callOnActivityResult(999, Activity.RESULT_OK, null)
        // An OK result starts the purchase, which in MOCK mode ends with the purchase error.
        settle { dialogMessage() == shop.getString(R.string.shop_dialog_purchase_error) }
        assertEquals(shop.getString(R.string.shop_dialog_purchase_error), dialogMessage())
    }

    @Test
    fun aTestAppToastsItsAnalyticsInsteadOfTrackingThem() {
        startGame()
        val shop = openShop().get()
        // istestapp is overridden on the already open shop, so only events raised after this line
        // are affected.
        shop.readString("istestapp", "Yes")
        ShadowLog.clear()
        shop.open("Town")
        assertTrue(ShadowToast.showedToast("AnalyticsEvent: [Life World] Store Click"))
        assertTrue(ShadowToast.showedToast("AnalyticsEvent: [Life World] Store Description Impression"))
        // Nothing reaches the AnalyticsManager log tag while the events are toasted.
        assertEquals(emptyList<String>(), analytics())
    }

    @Test
    fun musicFollowsThePlayersPreferenceAndTapsPlayTheButtonSound() {
        startGame()
        // Music is turned off before the shop opens, so the shop starts silent.
        PlayerPreference.get.setMusicEnabled(game, false)
        val controller = openShop()
        val shop = controller.get()
        val music = shop.player("musicPlayer")
        assertFalse(music.isPlaying)
        PlayerPreference.get.setMusicEnabled(game, true)
        // The preference is read again on resume, so re-enabling it and cycling pause and resume
        // starts the music.
        controller.pause().resume()
        assertTrue(music.isPlaying)
        // Pausing the activity stops the music.
        controller.pause()
        assertFalse(music.isPlaying)
        controller.resume()
        assertFalse(shop.player("buttonSoundPlayer").isPlaying)
        // Tapping a row item plays the button sound while the music keeps playing.
        shop.item("Town")!!.performClick()
        assertTrue(music.isPlaying && shop.player("buttonSoundPlayer").isPlaying)
    }

    @Test
    fun theMusicPreferenceIsReadFromUnitysV2PrefsFromVersion5dot3On() {
        val app = RuntimeEnvironment.getApplication()
        // The resources resolve unity_version to id 1 and return the given version for any string,
        // so PlayerPreference sees that Unity version.
        fun unity(version: String) = object : ContextWrapper(app) {
            @Suppress("DEPRECATION")
            override fun getResources() = object : Resources(app.assets, app.resources.displayMetrics, app.resources.configuration) {
                override fun getIdentifier(name: String, type: String, pkg: String) = if (name == "unity_version") 1 else 0
                override fun getString(id: Int) = version
            }
        }
        // From 5.3 on, 2020.1 included, the flag is read from <package>.v2.playerprefs; 5.2 reads
        // the file named after the package.
        for ((version, file) in listOf("2020.1" to "${app.packageName}.v2.playerprefs", "5.3" to "${app.packageName}.v2.playerprefs", "5.2" to app.packageName)) {
            // music_enabled = 0 is written only to the file this version must read, so
            // getMusicEnabled can return false only if it picks that file.
            app.getSharedPreferences(file, 0).edit().putInt("music_enabled", 0).commit()
            assertFalse(version, PlayerPreference.get.getMusicEnabled(unity(version)))
            // The file is cleared so that the next version starts from empty prefs.
            app.getSharedPreferences(file, 0).edit().clear().commit()
        }
    }
}
