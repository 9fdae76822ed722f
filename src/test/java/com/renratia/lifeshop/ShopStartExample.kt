package com.renratia.lifeshop

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Looper
import android.provider.Settings
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.renratia.lifeshop.shop.ShopItemDetailsFragment
import com.renratia.lifeshop.unity.TocaLifeShopNativeBridge
import com.renratia.lifeshop.unity.requestToken
import com.unity3d.player.UnityPlayer
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/**
 * The start: plays the game's part (the game activity, the shop bridge, the shop it starts) in MOCK
 * mode (or the mode given as -Denv=...), then taps through the shop as a player would, printing what the shop shows and every
 * message the game receives. Run: mvn -q test -Dtest=ShopStartExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
class ShopStartExample {

    @Test
    fun playTheGame() {
        val game = Robolectric.buildActivity(Activity::class.java).setup().get()
        UnityPlayer.currentActivity = game
        val bridge = TocaLifeShopNativeBridge.getInstance(game.application)
        bridge.onApplicationPause(false)
        val env = System.getProperty("env", "MOCK")
        Settings.Secure.putString(game.contentResolver, Settings.Secure.ANDROID_ID, "0123456789abcdef") // a device has one
        // Off MOCK the life server needs an account: the game gets its token as register() does on a store platform.
        if (env != "MOCK") println("game: token " + runBlocking { requestToken(game.application) })
        bridge.initializeShop(env, 1, false)
        bridge.showShop("example", "")

        val started = shadowOf(game).nextStartedActivityForResult
        println("game: started ${started.intent.component?.shortClassName} for result ${started.requestCode}")
        val controller = Robolectric.buildActivity(ShopActivity::class.java, started.intent).setup()
        val shop = controller.get()
        // The map shows once its images are in, and then the free pack dialog comes up.
        settle { shop.supportFragmentManager.findFragmentByTag("shopfragment")?.view != null && shop.findViewById<View>(R.id.shop_map).visibility == View.VISIBLE }
        val rows = shop.views<RecyclerView>().filter { it.tag is String }
        println("shop: map and ${rows.size} rows: " + rows.joinToString { "${it.tag} (${it.adapter?.itemCount})" } +
            "; list alpha ${shop.supportFragmentManager.findFragmentByTag("shopfragment")!!.requireView().alpha}")

        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let {
            println("shop: free pack dialog shows; tapping its button")
            (it as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            settle(500) { false }
        }

        rows.last().getChildAt(0).performClick()
        settle { shop.detailsOpen() } // the close button shows once the page has opened
        println("shop: row item tapped, details page of ${shop.details()} (shown: ${shop.detailsView()?.isShown})")
        shop.pressBack()
        settle { shop.supportFragmentManager.fragments.none { it is ShopItemDetailsFragment } }

        shop.findViewById<View>(R.id.shop_map).views<View>().first { it.hasOnClickListeners() }.performClick()
        settle { shop.detailsOpen() } // the close button shows once the page has opened
        println("shop: map location tapped, details page of ${shop.details()} (shown: ${shop.detailsView()?.isShown})")
        shop.pressBack()
        settle { shop.supportFragmentManager.fragments.none { it is ShopItemDetailsFragment } }

        val wishlist = { shop.views<RecyclerView>().firstOrNull { it.tag == shop.getString(R.string.wishlist_carousel_title) }?.adapter?.itemCount }
        println("shop: wishlist row holds ${wishlist()}; tapping a heart")
        shop.findViewById<View>(R.id.rl_favorite).performClick()
        settle(500) { false }
        println("shop: wishlist row holds ${wishlist()}")

        shop.findViewById<View>(R.id.exit_button).performClick()
        settle { shop.isFinishing }
        println("shop: exit tapped, finishing=${shop.isFinishing}")
        controller.pause().stop().destroy() // as Android ends a finished activity
        settle(500) { false }
        println("game received: " + UnityPlayer.sentMessages.joinToString("\n  ", "\n  "))
    }

    private fun Activity.pressBack() {
        dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
    }

    private fun ShopActivity.detailsView() = supportFragmentManager.fragments.firstOrNull { it is ShopItemDetailsFragment }?.view

    private fun ShopActivity.detailsOpen() = detailsView()?.findViewById<View>(R.id.close_button)?.visibility == View.VISIBLE

    private fun ShopActivity.details() = detailsView()?.findViewById<android.widget.TextView>(R.id.detail_header_title)?.text

    private inline fun <reified V : View> Activity.views() = window.decorView.views<V>()

    private inline fun <reified V : View> View.views(): List<V> = allViews().filterIsInstance<V>()

    private fun View.allViews(): List<View> =
        listOf(this) + ((this as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { group.getChildAt(it).allViews() } } ?: emptyList())

    /** Runs the main looper (and its clock) until the condition holds, for at most [ms] milliseconds. */
    private fun settle(ms: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(10)
        } while (!condition() && System.currentTimeMillis() < end)
    }
}
