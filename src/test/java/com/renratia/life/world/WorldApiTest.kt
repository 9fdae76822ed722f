package com.renratia.life.world

import android.app.Activity
import android.app.Application
import com.renratia.TocaConfiguration
import com.renratia.lifeshop.model.LifeServerStandIn
import com.renratia.lifeshop.model.freshModule
import com.renratia.lifeshop.ShopPlayer.readString
import com.renratia.lifeshop.model.waitFor
import com.unity3d.player.UnityPlayer
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The world side's HTTP calls (life/world/API.kt) against the life server stand-in. */
@RunWith(RobolectricTestRunner::class)
class WorldApiTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    companion object {
        @BeforeClass @JvmStatic fun startServer() = LifeServerStandIn.start()
        @AfterClass @JvmStatic fun stopServer() = LifeServerStandIn.stop()
    }

    @Before
    fun setUp() {
        freshModule()
        LifeServerStandIn.requests.clear()
    }

    @Test
    fun requestTokenCreatesAnAccountOnceAndKeepsItsToken() {
        val token = requestToken(app)
        assertTrue(token.isNotEmpty())
        assertEquals(token, getLifePrefs(app).getString(LIFE_SERVER_TOKEN_KEY, ""))
        // A stored token is reused without a request, and forceRefresh creates a second account,
        // which is why exactly two POST /accounts are expected.
        assertEquals(token, requestToken(app))
        assertNotEquals(token, requestToken(app, forceRefresh = true))
        LifeServerStandIn.assertRequests("POST /accounts -> 200", "POST /accounts -> 200")
    }

    @Test
    fun registerInCloudRetriesOnceWithANewTokenAfter401() {
        getLifePrefs(app).edit().putString(LIFE_SERVER_TOKEN_KEY, "stale").commit()
        // Without retry, the 401 still fetches a new account, as the expected requests show, but
        // registration reports false and nothing is marked registered.
        assertFalse(registerInCloud(app))
        assertFalse(getLifePrefs(app).getBoolean(LIFE_SERVER_HAS_REGISTERED, false))

        // The token is made stale again so the retry path also meets a 401: a 401, then a new
        // account, then a retried 200.
        getLifePrefs(app).edit().putString(LIFE_SERVER_TOKEN_KEY, "stale").commit()
        assertTrue(registerInCloud(app, retryOnUnauthorized = true))
        assertTrue(getLifePrefs(app).getBoolean(LIFE_SERVER_HAS_REGISTERED, false))
        LifeServerStandIn.assertRequests("POST /products/standalone -> 401", "POST /accounts -> 200",
                "POST /products/standalone -> 401", "POST /accounts -> 200", "POST /products/standalone -> 200")
    }

    @Test
    fun platformAndReachability() {
        assertEquals(TocaConfiguration.Platform.Mock, getCurrentPlatform(app))
        getLifePrefs(app).edit().putString(PREFS_PLATFORM_KEY, "Kindle").commit()
        assertEquals(TocaConfiguration.Platform.Kindle, getCurrentPlatform(app))
        // A stored name that matches no platform falls back to Mock and is rewritten as Mock in
        // the preferences.
        getLifePrefs(app).edit().putString(PREFS_PLATFORM_KEY, "AMAZON").commit()
        assertEquals(TocaConfiguration.Platform.Mock, getCurrentPlatform(app))
        assertEquals("Mock", getLifePrefs(app).getString(PREFS_PLATFORM_KEY, ""))

        assertTrue(isLifeServerReachable(app))
    }

    @Test
    fun standaloneRedeemOnKindleRegistersAndFinishesWith200() {
        val controller = Robolectric.buildActivity(StandaloneRedeemActivity::class.java)
        val activity = controller.get().readString("platform", "Kindle")
        controller.setup()
        waitFor("the redeem to finish") { activity.isFinishing }
        // The result code is 200 itself, not RESULT_OK, and the extras carry the status ok.
        assertEquals(200, shadowOf(activity).resultCode)
        assertEquals("ok", shadowOf(activity).resultIntent.getStringExtra("status"))
        assertTrue(getLifePrefs(app).getBoolean(LIFE_SERVER_HAS_REGISTERED, false))
        LifeServerStandIn.assertRequests("POST /accounts -> 200", "POST /products/standalone -> 200")
    }

    @Test
    fun registerOnKindleRegistersOnce() {
        // A Kindle world app calls register() first, before anything initialised the platform.
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity::class.java).setup().get().readString("platform", "Kindle")
        try {
            WorldNativeBridge.register()
            // register() finishes asynchronously, so the test waits for the registered flag before
            // making the second call.
            waitFor("the registration") { getLifePrefs(app).getBoolean(LIFE_SERVER_HAS_REGISTERED, false) }
            WorldNativeBridge.register()
            Thread.sleep(300)
            LifeServerStandIn.assertRequests("POST /accounts -> 200", "POST /products/standalone -> 200")
        } finally {
            // Restores the configuration, because this test read a Kindle platform into the
            // activity it set as UnityPlayer.currentActivity.
            TocaConfiguration.init(app)
        }
    }
}
