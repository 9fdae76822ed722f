/*
 * Checks the bridge calls the game makes for scenes, shop badges, tokens and redeems. These are
 * the unlocked-scenes list with debug unlocks and the BunBakery flag, unseen and free content
 * after ShopPlayer opens the shop, and the token, device id and redeem requests sent to sibling
 * apps installed through SiblingProvider. setUp gives each test a fresh module, a new game
 * activity as UnityPlayer.currentActivity and a fixed ANDROID_ID in secure settings, so
 * getDeviceId can be compared with sha1Hex of it.
 */
package com.renratia.lifeshop.unity

import android.app.Activity
import android.provider.Settings
import com.renratia.life.world.ANDROID_ID
import com.renratia.life.world.SiblingProvider
import com.renratia.life.world.sha1Hex
import com.renratia.lifeshop.ShopPlayer
import com.renratia.lifeshop.model.IAPState
import com.renratia.lifeshop.model.LocalDataManager
import com.renratia.lifeshop.model.ScenesResponse
import com.renratia.lifeshop.model.freshModule
import com.renratia.lifeshop.shop.ShopManager
import com.squareup.moshi.Moshi
import com.unity3d.player.UnityPlayer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TocaLifeShopNativeBridgeTest {
    private lateinit var game: Activity
    private lateinit var bridge: TocaLifeShopNativeBridge
    private lateinit var data: LocalDataManager

    @Before
    fun setUp() {
        freshModule()
        game = Robolectric.buildActivity(Activity::class.java).setup().get()
        UnityPlayer.currentActivity = game
        Settings.Secure.putString(game.contentResolver, Settings.Secure.ANDROID_ID, ANDROID_ID)
        bridge = TocaLifeShopNativeBridge.getInstance(game.application)
        data = LocalDataManager.getInstance(game.application)
    }

    /**
     * Parses the JSON from listUnlockedScenes with a plain Moshi; a JSON null would fail the test
     * at the !!.
     */
    private fun scenes() = Moshi.Builder().build().adapter(ScenesResponse::class.java).fromJson(bridge.listUnlockedScenes())!!

    @Test
    fun listUnlockedScenesHoldsUnlockedAndDebugScenesAfterTheBunBakeryPatch() {
        data.appendUnlockedScenes(ScenesResponse(listOf("Town"), listOf("hat")))
        data.hasUnlockedMorningBunBakery = true
        bridge.debugUnlockScene("Debug")
        val scenes = scenes()
        // The flag adds BunBakery to the appended Town and the debug scene, compared as a set,
        // while content keeps only hat.
        assertEquals(setOf("Town", "BunBakery", "Debug"), scenes.scenes.toSet())
        assertEquals(listOf("hat"), scenes.content)
    }

    @Test
    fun debugUnlocksAndLocksShowInTheList() {
        bridge.debugUnlockScene("S")
        bridge.debugUnlockContent("C")
        assertEquals(ScenesResponse(listOf("S"), listOf("C")), scenes())
        bridge.debugLockScene("S")
        bridge.debugLockContent("C")
        // Locking removes both again, leaving empty lists rather than missing ones.
        assertEquals(ScenesResponse(emptyList(), emptyList()), scenes())
    }

    @Test
    fun unseenAndFreeContentFollowTheLoadedShop() {
        // Before any shop load both are false.
        assertFalse(bridge.hasUnseenContent() || bridge.hasFreeContent())
        // The game initialises the shop and opens it at once: the shop's load finds every pack unseen.
        ShopPlayer.startGame()
        ShopPlayer.openShop()
        assertTrue(ShopPlayer.bridge.hasUnseenContent() && ShopPlayer.bridge.hasFreeContent())
        // Opening the shop again marks them seen.
        ShopPlayer.openShop()
        assertFalse(ShopPlayer.bridge.hasUnseenContent())
        ShopPlayer.closeShops()
    }

    @Test
    fun aBakeryTheShopsContentHoldsUnlockedIsKeptOnceTheWelcomePackIsUnlocked() {
        // The shop's first load unlocks the welcome pack.
        ShopPlayer.startGame()
        ShopPlayer.openShop()
        ShopPlayer.closeShops()
        data.hasUnlockedMorningBunBakery = false
        // With the flag cleared, the stored content is edited so that pack.morningbunbakery is
        // unlocked, and getShopContent given that content sets the flag again.
        val content = data.getLocalPacksData(true)!!.apply { packs.single { it.packId == "pack.morningbunbakery" }.state = IAPState.unlocked }
        runBlocking { ShopManager.getInstance(game.application).getShopContent(false, true, content) }
        assertTrue(data.hasUnlockedMorningBunBakery)
    }

    @Test
    fun setTokenStoresItAndHandsTokenAndDeviceIdToSiblings() {
        val sibling = SiblingProvider.install("com.renratia.a")
        val foreign = SiblingProvider.install("com.other.a", certificate = "c0ffee")
        bridge.setToken("tok")
        assertTrue(foreign.received.isEmpty())
        assertEquals("tok", bridge.getToken())
        assertEquals(sha1Hex(ANDROID_ID), bridge.getDeviceId())
        // The com.renratia sibling receives the token under /token and the hashed ANDROID_ID under
        // /device, as ContentValues; the foreign app receives nothing.
        assertEquals("tok", sibling.received["/token"]!!.getAsString("token"))
        assertEquals(sha1Hex(ANDROID_ID), sibling.received["/device"]!!.getAsString("device"))
    }

    @Test
    fun tokenComesFromOwnPrefsFirstThenFromSiblings() {
        // With no own token and no siblings, getToken gives an empty string.
        assertEquals("", bridge.getToken())
        val foreign = SiblingProvider.install("com.other.a", certificate = "c0ffee").apply { token = "foreign" }
        val none = SiblingProvider.install("com.renratia.a").apply { token = null }
        SiblingProvider.install("com.renratia.b").token = "sibling"
        // com.renratia.a answers a null token, so the token of com.renratia.b is used.
        assertEquals("sibling", bridge.getToken())
        // An app signed otherwise is not asked; a sibling without a token still has its answer closed.
        assertTrue(foreign.asked.isEmpty() && none.cursors.single().isClosed)
        getLifePrefs(game).edit().putString(LIFE_SERVER_TOKEN_KEY, "own").commit()
        // A token in the app's own life prefs is preferred over the sibling's.
        assertEquals("own", bridge.getToken())
    }

    @Test
    fun simpleRedeemsRegisterThroughTheSiblingsProvider() {
        val simple = SiblingProvider.install("com.renratia.a")
        val launch = SiblingProvider.install("com.renratia.b").apply { redeemStatus = "launch" }
        assertTrue(bridge.simpleRedeem("com.renratia.a"))
        // simpleRedeem of an installed sibling asks it only /register and gives true.
        assertEquals(listOf("/register"), simple.asked)
        simple.asked.clear()
        bridge.redeemAllSimpleRedeems()
        // redeemAllSimpleRedeems asks each sibling /redeem, and here it follows with /register
        // only for the one whose redeem status is not launch.
        assertEquals(listOf("/redeem", "/register"), simple.asked)
        assertEquals(listOf("/redeem"), launch.asked)
    }

    @Test
    fun onlyTheBundlesLifeContentProviderIsAsked() {
        val a = SiblingProvider.install("com.renratia.a").apply { registerAnswer = 0 }
        val files = SiblingProvider.install("com.renratia.f", "com.renratia.f.files").apply { token = "no" }
        // registerAnswer 0 makes simpleRedeem false, and simpleRedeem of com.renratia, which has
        // no provider installed, is false too.
        assertFalse(bridge.simpleRedeem("com.renratia.a"))
        assertFalse(bridge.simpleRedeem("com.renratia"))
        bridge.redeemAllSimpleRedeems()
        bridge.setToken("")
        assertEquals("", bridge.getToken())
        // The order in a's log is /register from simpleRedeem, then /redeem and /register from
        // redeemAllSimpleRedeems, then /token from getToken.
        assertEquals(listOf("/register", "/redeem", "/register", "/token"), a.asked)
        // com.renratia.f, installed with com.renratia.f.files as its second name, is never asked
        // or sent anything, so its token "no" is not returned.
        assertTrue(files.asked.isEmpty() && files.received.isEmpty())
    }
}
