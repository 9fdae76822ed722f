package com.renratia.lifeshop

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.res.Resources
import android.media.MediaPlayer
import android.net.ConnectivityManager
import android.os.Looper
import android.view.ContextThemeWrapper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.renratia.lifeshop.model.freshModule
import com.renratia.lifeshop.shop.LifeDialogManager
import com.renratia.lifeshop.shop.ShopItemDetailsFragment
import com.renratia.lifeshop.unity.TocaLifeShopNativeBridge
import com.unity3d.player.UnityPlayer
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.util.ReflectionHelpers
import java.time.Duration

/** Plays the game's part (MOCK mode unless told) and reads what the player and the game see. */
object ShopPlayer {
    lateinit var game: Activity
    private val shops = mutableListOf<ActivityController<ShopActivity>>()
    val bridge get() = TocaLifeShopNativeBridge.getInstance(game.application)

    /** A fresh module, a device whose sounds play, and the game's activity with the shop bridge initialised. */
    fun startGame(env: String = "MOCK") {
        freshModule()
        shops.clear()
        LifeDialogManager.getInstance().clearDialog()
        ShadowLog.clear()
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        game = Robolectric.buildActivity(Activity::class.java).setup().get()
        UnityPlayer.currentActivity = game
        bridge.onApplicationPause(false)
        bridge.initializeShop(env, 1, false)
    }

    /** Whether the last shop opened on its loading screen. */
    var sawLoadingScreen = false

    /** Opens the shop by [call], starts the activity that call asked for and lets it load (or fail). */
    fun openShop(call: TocaLifeShopNativeBridge.() -> Unit = { showShop("test", "") }): ActivityController<ShopActivity> {
        bridge.call()
        val shop = Robolectric.buildActivity(ShopActivity::class.java, shadowOf(game).nextStartedActivityForResult.intent).setup()
        shops += shop
        sawLoadingScreen = shop.get().findViewById<View>(R.id.load_indicator)?.visibility == View.VISIBLE
        settle { shop.get().rows().isNotEmpty() || dialogMessage() != null }
        return shop
    }

    /** Ends every shop as Android ends an activity (call after each test). */
    fun closeShops() {
        shops.forEach { if (!it.get().isDestroyed) it.pause().stop().destroy() }
        shops.clear()
        ShadowDialog.reset()
        settle(200) { false }
    }

    fun offline() = shadowOf(game.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)

    fun ShopActivity.details() = supportFragmentManager.findFragmentByTag(ShopItemDetailsFragment.FRAGMENT_TAG) as ShopItemDetailsFragment?

    /** Whether the details page has opened: its close button shows once the opening transition ends. */
    fun ShopActivity.detailsOpen() = details()?.view?.findViewById<View>(R.id.close_button)?.visibility == View.VISIBLE

    /** The category rows by tag ("Wishlist", "Districts", ...). */
    fun ShopActivity.rows() = window.decorView.views<RecyclerView>().filter { it.tag is String }.associateBy { it.tag as String }

    /** The laid-out item of a row that shows [name]. */
    fun ShopActivity.item(name: String) = rows().values.flatMap { row -> (0 until row.childCount).map { row.getChildAt(it) } }
        .firstOrNull { it.findViewById<TextView>(R.id.store_item_label).text == name }

    /** Taps the row item showing [name] and returns its details page once it has opened. */
    fun ShopActivity.open(name: String): View {
        item(name)!!.performClick()
        settle { detailsOpen() }
        return details()!!.requireView()
    }

    fun ShopActivity.pressBack() {
        dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
    }

    fun ShopActivity.player(name: String) = (ReflectionHelpers.getField<Any>(this, "$name\$delegate") as Lazy<*>).value as MediaPlayer

    /** Makes this activity read its string resource [name] as [value] (the shipped values stay), e.g. "platform". */
    fun <A : Activity> A.readString(name: String, value: String): A {
        val shipped = resources
        val id = shipped.getIdentifier(name, "string", packageName)
        val changed = object : Resources(shipped.assets, shipped.displayMetrics, shipped.configuration) {
            override fun getString(i: Int): String = if (i == id) value else super.getString(i)
        }
        ContextThemeWrapper::class.java.getDeclaredField("mResources").apply { isAccessible = true }.set(this, changed)
        return this
    }

    /** The message of the dialog on screen, or null when none shows. */
    fun dialogMessage(): String? = dialog()?.findViewById<TextView>(android.R.id.message)?.text?.toString()

    fun dialog() = (ShadowDialog.getLatestDialog() as AlertDialog?)?.takeIf { it.isShowing }

    fun tapDialogButton() {
        dialog()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        settle(300) { false }
    }

    /** What reached the game's analytics, each "name, {json props}". */
    fun analytics() = ShadowLog.getLogsForTag("AnalyticsManager").map { it.msg.removePrefix("trackEvent(").removeSuffix(")") }

    fun sent(method: String) = UnityPlayer.sentMessages.filter { it[1] == method }.map { it[2] }

    inline fun <reified V : View> View.views(): List<V> = allViews().filterIsInstance<V>()

    fun View.allViews(): List<View> =
        listOf(this) + ((this as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { group.getChildAt(it).allViews() } } ?: emptyList())

    /** Runs the main looper (and its clock) until the condition holds, for at most [ms] milliseconds. */
    fun settle(ms: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(10)
        } while (!condition() && System.currentTimeMillis() < end)
    }
}
