package com.renratia.lifeshop

import android.app.Application
import android.content.res.Resources
import android.view.View
import com.renratia.lifeshop.ShopPlayer.details
import com.renratia.lifeshop.ShopPlayer.detailsOpen
import com.renratia.lifeshop.ShopPlayer.dialogMessage
import com.renratia.lifeshop.ShopPlayer.settle
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog

/**
 * The app as a test sees it (@Config(application = StoreApp::class)): [strings] overrides string
 * resources by name, e.g. "platform" to play another store, while the shipped values stay.
 */
class StoreApp : Application() {
    companion object {
        val strings = mutableMapOf<String, String>()
    }

    private val overridden by lazy {
        val base = super.getResources()
        @Suppress("DEPRECATION")
        object : Resources(base.assets, base.displayMetrics, base.configuration) {
            override fun getString(id: Int): String = strings[getResourceEntryName(id)] ?: super.getString(id)
        }
    }

    override fun getResources(): Resources = overridden
}

/** Buying as the player does it, on the store of a platform. */
object ShopHarness {
    /** The game in MOCK mode on [platform]'s store opens the shop on [packId]'s details page, and waits until it has opened. */
    fun openDetails(packId: String, platform: String = "Mock"): ActivityController<ShopActivity> {
        StoreApp.strings.clear()
        StoreApp.strings["platform"] = platform
        ShopPlayer.startGame()
        ShopPlayer.bridge.showShopOnPackDetailsScreen("test", packId)
        val shop = Robolectric.buildActivity(ShopActivity::class.java, shadowOf(ShopPlayer.game).nextStartedActivityForResult.intent).setup()
        settle { shop.get().detailsOpen() }
        return shop
    }

    fun ShopActivity.tapBuy() = details()!!.requireView().findViewById<View>(R.id.detail_header_buy_button).performClick()

    /** Taps buy and waits until the result (not the wait) shows; returns that message. */
    fun ShopActivity.buy(): String? {
        ShadowLog.clear()
        tapBuy()
        settle { dialogMessage() != getString(R.string.shop_purchase_loading) }
        return dialogMessage()
    }
}
