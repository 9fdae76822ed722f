/*
 * Tests WorldNativeBridge against sibling apps installed through SiblingProvider, each of which
 * records the provider paths it was asked and the values it received. Before every test, setUp
 * makes a fresh activity UnityPlayer's current activity and gives it a fixed ANDROID_ID. The tests
 * cover launching a sibling's redeem activity and the one-shot result listener, registering and
 * redeeming through the sibling's provider, and the JSON app status map. They also cover how the
 * token and device id are written to and read from siblings. A package signed with another
 * certificate, or whose provider has another authority, is never contacted.
 */
package com.renratia.life.world

import android.app.Activity
import android.content.ComponentName
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.provider.Settings
import com.renratia.events.Events
import com.unity3d.player.UnityPlayer
import org.greenrobot.eventbus.EventBus
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WorldNativeBridgeTest {
    private lateinit var world: Activity

    @Before
    fun setUp() {
        world = Robolectric.buildActivity(Activity::class.java).setup().get()
        UnityPlayer.currentActivity = world
        Settings.Secure.putString(world.contentResolver, Settings.Secure.ANDROID_ID, ANDROID_ID)
    }

    @Test
    fun launchRedeemStartsTheSiblingsRedeemActivityForResult100() {
        SiblingProvider.install("com.renratia.a")
        // launchRedeem also registers the bridge on the default EventBus, as checked below, so
        // that it is listening before the result event arrives.
        WorldNativeBridge.launchRedeem("com.renratia.a")
        val started = shadowOf(world).nextStartedActivityForResult
        // 100 is the request code launchRedeem uses, and the component is StandaloneRedeemActivity
        // inside the sibling's own package.
        assertEquals(100, started.requestCode)
        assertEquals(ComponentName("com.renratia.a", "com.renratia.a.StandaloneRedeemActivity"), started.intent.component)
        // The result reaches the bridge once, which then stops listening.
        assertTrue(EventBus.getDefault().isRegistered(WorldNativeBridge))
        EventBus.getDefault().post(Events.OnActivityResultEvent(100, 200, null))
        assertFalse(EventBus.getDefault().isRegistered(WorldNativeBridge))
    }

    @Test
    fun simpleRedeemsRegisterThroughTheSiblingsProvider() {
        val simple = SiblingProvider.install("com.renratia.a")
        // A sibling whose redeemStatus is "launch" is asked /redeem but, unlike a simple one, is
        // never asked /register.
        val launch = SiblingProvider.install("com.renratia.b").apply { redeemStatus = "launch" }
        assertTrue(WorldNativeBridge.simpleRedeem("com.renratia.a"))
        assertEquals(listOf("/register"), simple.asked)
        simple.asked.clear()
        WorldNativeBridge.redeemAllSimpleRedeems()
        // redeemAllSimpleRedeems asks each sibling /redeem for its status and registers only the
        // simple ones, so simple is asked /redeem then /register and launch only /redeem.
        assertEquals(listOf("/redeem", "/register"), simple.asked)
        assertEquals(listOf("/redeem"), launch.asked)
    }

    @Test
    fun onlyTheBundlesLifeContentProviderIsAsked() {
        // registerAnswer = 0 makes /register report no success, so simpleRedeem returns false
        // below.
        val a = SiblingProvider.install("com.renratia.a").apply { registerAnswer = 0 }
        // This app's provider sits under the authority com.renratia.f.files rather than its
        // LifeContentProvider, so the bridge never reaches it, even though it holds a token.
        val files = SiblingProvider.install("com.renratia.f", "com.renratia.f.files").apply { token = "no" }
        assertFalse(WorldNativeBridge.simpleRedeem("com.renratia.a"))
        // com.renratia is not an installed sibling, so nothing is asked and false comes back.
        assertFalse(WorldNativeBridge.simpleRedeem("com.renratia"))
        WorldNativeBridge.redeemAllSimpleRedeems()
        WorldNativeBridge.setToken("")
        assertEquals("", WorldNativeBridge.getToken())
        // The order traces the calls: /register from simpleRedeem, /redeem and /register from
        // redeemAllSimpleRedeems, and /token from getToken, which asks siblings when its own
        // stored token is empty.
        assertEquals(listOf("/register", "/redeem", "/register", "/token"), a.asked)
        assertTrue(files.asked.isEmpty() && files.received.isEmpty())
    }

    @Test
    fun appStatusMapsInstalledAppsToTheirRedeemStatus() {
        SiblingProvider.install("com.renratia.a")
        SiblingProvider.install("com.renratia.b").redeemStatus = "registered"
        shadowOf(world.packageManager).installPackage(PackageInfo().also {
            it.packageName = "com.renratia.c"; it.applicationInfo = ApplicationInfo().also { a -> a.packageName = "com.renratia.c" }
        })
        // com.renratia.c is installed without a SiblingProvider and maps to an empty status, while
        // com.renratia.gone is not installed and is left out of the map.
        val status = JSONObject(WorldNativeBridge.appStatus("""["com.renratia.a","com.renratia.b","com.renratia.c","com.renratia.gone"]"""))
        assertEquals(mapOf("com.renratia.a" to "simple", "com.renratia.b" to "registered", "com.renratia.c" to ""),
            status.keys().asSequence().associateWith { status.getString(it) })
        // Empty input, text that is not JSON, an array of non-strings and an array of only
        // uninstalled packages all give an empty JSON object.
        listOf("", "not json", "[1]", """["com.renratia.gone"]""").forEach { assertEquals("{}", WorldNativeBridge.appStatus(it)) }
    }

    @Test
    fun setTokenStoresItAndHandsTokenAndDeviceIdToSiblings() {
        val sibling = SiblingProvider.install("com.renratia.a")
        val foreign = SiblingProvider.install("com.other.a", certificate = "c0ffee")
        WorldNativeBridge.setToken("tok")
        // foreign is signed with another certificate, so it receives neither the token nor the
        // device id.
        assertTrue(foreign.received.isEmpty())
        assertEquals("tok", WorldNativeBridge.getToken())
        assertEquals(sha1Hex(ANDROID_ID), WorldNativeBridge.getDeviceId())
        assertEquals("tok", sibling.received["/token"]!!.getAsString("token"))
        // The /device write carries exactly one key, device, which holds the same sha1Hex of
        // ANDROID_ID that getDeviceId returns.
        assertEquals(setOf("device"), sibling.received["/device"]!!.keySet())
        assertEquals(sha1Hex(ANDROID_ID), sibling.received["/device"]!!.getAsString("device"))
    }

    @Test
    fun tokenComesFromOwnPrefsFirstThenFromSiblings() {
        // With no siblings and no stored token, the answer is the empty string, not null.
        assertEquals("", WorldNativeBridge.getToken())
        val foreign = SiblingProvider.install("com.other.a", certificate = "c0ffee").apply { token = "foreign" }
        val none = SiblingProvider.install("com.renratia.a").apply { token = null }
        SiblingProvider.install("com.renratia.b").token = "sibling"
        // none answers with a null token and foreign may not be asked, so b's token is the one
        // returned.
        assertEquals("sibling", WorldNativeBridge.getToken())
        // An app signed otherwise is not asked; a sibling without a token still has its answer closed.
        assertTrue(foreign.asked.isEmpty() && none.cursors.single().isClosed)
        // A token stored under LIFE_SERVER_TOKEN_KEY in the life prefs is returned ahead of any
        // sibling's token.
        getLifePrefs(world).edit().putString(LIFE_SERVER_TOKEN_KEY, "own").commit()
        assertEquals("own", WorldNativeBridge.getToken())
    }
}
