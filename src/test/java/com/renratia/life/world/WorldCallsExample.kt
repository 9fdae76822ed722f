/*
 * Drives both native bridges end to end under Robolectric and prints what each call returns
 * instead of asserting it. A plain activity is made UnityPlayer's current activity and given a
 * fixed ANDROID_ID, and one sibling package is installed through SiblingProvider with a token. The
 * nested show helper prints a call's result, then what the sibling's provider was asked and
 * received, and then clears both records. This way each printed block covers one call only. The
 * run goes through the shop bridge, then the world bridge, then StandaloneRedeemActivity on two
 * platforms, and the output is only there to be read.
 */
package com.renratia.life.world

import android.app.Activity
import android.provider.Settings
import com.renratia.TocaConfiguration
import com.renratia.lifeshop.ShopPlayer.readString
import com.renratia.lifeshop.model.waitFor
import com.renratia.lifeshop.unity.TocaLifeShopNativeBridge
import com.unity3d.player.UnityPlayer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Beside the README's start: one sibling app (com.renratia.sibling, with its LifeContentProvider
 * and StandaloneRedeemActivity) is installed for the run; the game calls the shop bridge, the world
 * app the world bridge, and each call prints what it returns and what the sibling's provider got.
 * Run: mvn -q test -Dtest=WorldCallsExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
class WorldCallsExample {

    @Test
    fun callTheBridges() {
        val game = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The activity launchRedeem starts is looked up on this activity further down, so it must
        // be the current one before any bridge call.
        UnityPlayer.currentActivity = game
        // A fixed ANDROID_ID makes getDeviceId print a repeatable value; WorldNativeBridgeTest
        // checks that it equals sha1Hex of this id.
        Settings.Secure.putString(game.contentResolver, Settings.Secure.ANDROID_ID, ANDROID_ID)
        val sibling = SiblingProvider.install("com.renratia.sibling").apply { token = "sibling-token" }
        fun show(call: String, result: Any?) {
            // Calls that return nothing give Unit, which would print as kotlin.Unit, so they print
            // "done".
            println("$call -> ${if (result == Unit) "done" else result}")
            if (sibling.asked.isNotEmpty()) println("    sibling was asked ${sibling.asked}")
            sibling.received.forEach { (path, values) -> println("    sibling received $path: $values") }
            // Clearing after every print keeps the next call's lines limited to what that call
            // caused.
            sibling.asked.clear()
            sibling.received.clear()
        }

        println("== the game calls the shop bridge")
        val shop = TocaLifeShopNativeBridge.getInstance(game.application)
        show("getToken()", shop.getToken())
        show("setToken(\"game-token\")", shop.setToken("game-token"))
        show("getToken()", shop.getToken())
        show("getDeviceId()", shop.getDeviceId())
        show("debugUnlockScene(\"Debug\")", shop.debugUnlockScene("Debug"))
        show("debugUnlockContent(\"hat\")", shop.debugUnlockContent("hat"))
        show("listUnlockedScenes()", shop.listUnlockedScenes())
        show("debugLockScene(\"Debug\")", shop.debugLockScene("Debug"))
        show("debugLockContent(\"hat\")", shop.debugLockContent("hat"))
        show("listUnlockedScenes()", shop.listUnlockedScenes())
        show("hasUnseenContent()", shop.hasUnseenContent())
        show("hasFreeContent()", shop.hasFreeContent())
        show("simpleRedeem(\"com.renratia.sibling\")", shop.simpleRedeem("com.renratia.sibling"))
        show("redeemAllSimpleRedeems()", shop.redeemAllSimpleRedeems())

        println("== the world app calls the world bridge")
        // appStatus takes a JSON array of package names as a string; WorldNativeBridgeTest expects
        // an uninstalled package to be left out of the answer and the empty string below to give
        // {}.
        show("appStatus([sibling, absent])", WorldNativeBridge.appStatus("""["com.renratia.sibling","com.renratia.absent"]"""))
        show("appStatus(\"\")", WorldNativeBridge.appStatus(""))
        show("simpleRedeem(\"com.renratia.sibling\")", WorldNativeBridge.simpleRedeem("com.renratia.sibling"))
        show("redeemAllSimpleRedeems()", WorldNativeBridge.redeemAllSimpleRedeems())
        show("setToken(\"world-token\")", WorldNativeBridge.setToken("world-token"))
        show("getToken()", WorldNativeBridge.getToken())
        show("getDeviceId()", WorldNativeBridge.getDeviceId())
        // launchRedeem returns nothing, so the started intent is taken from the game's shadow and
        // printed with its request code, which WorldNativeBridgeTest expects to be 100.
        WorldNativeBridge.launchRedeem("com.renratia.sibling")
        val started = shadowOf(game).nextStartedActivityForResult
        show("launchRedeem(\"com.renratia.sibling\")", "started ${started.intent.component?.className} for result ${started.requestCode}")

        println("== the sibling's StandaloneRedeemActivity runs")
        listOf("GooglePlay", "Mock").forEach { platform ->
            val controller = Robolectric.buildActivity(StandaloneRedeemActivity::class.java)
            // The platform string is overridden on the built but not yet created activity, so its
            // creation in setup already reads the chosen platform.
            val redeem = controller.get().readString("platform", platform)
            controller.setup()
            // Waits until the redeem activity has asked to finish; the loader animation state and
            // the result code are read only after that.
            waitFor("the redeem") { redeem.isFinishing }
            println("on $platform: loader running ${(redeem.loader.background as android.graphics.drawable.AnimationDrawable).isRunning}, " +
                    "finished with result ${shadowOf(redeem).resultCode} (RESULT_CANCELED is ${Activity.RESULT_CANCELED})")
        }
        // Re-initialises TocaConfiguration from the game activity, whose resources were never
        // overridden, after the redeem activities ran on GooglePlay and Mock.
        TocaConfiguration.init(game)
    }
}
