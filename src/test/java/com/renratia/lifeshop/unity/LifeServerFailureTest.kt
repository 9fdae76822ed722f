/*
 * Checks that the shop and the world module report failure, without throwing, when the life server
 * is absent or answers with malformed JSON. setUp puts LocalDataManager in PRODUCTION mode, which
 * both tests take to reach localhost port 80. The first test needs that port free. It expects
 * LifeShopDidLoad false, empty tokens, a false registration and the unknown-error dialog. The
 * second binds its own HttpServer there and expects Failure results and empty tokens.
 */
package com.renratia.lifeshop.unity

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import com.renratia.life.world.isLifeServerReachable
import com.renratia.lifeshop.R
import com.renratia.lifeshop.ShopActivity
import com.renratia.lifeshop.ShopMode
import com.renratia.lifeshop.iap.getIAPManager
import com.renratia.lifeshop.model.Failure
import com.renratia.lifeshop.model.LifeServerStandIn
import com.renratia.lifeshop.model.LifeServiceFactory
import com.renratia.lifeshop.model.LocalDataManager
import com.renratia.lifeshop.model.freshModule
import com.renratia.lifeshop.model.waitFor
import com.sun.net.httpserver.HttpServer
import com.unity3d.player.UnityPlayer
import java.net.InetSocketAddress
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The life server's failures as the shop and the world side meet them: server down, bad JSON. */
@RunWith(RobolectricTestRunner::class)
class LifeServerFailureTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        freshModule()
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity::class.java).setup().get()
        LocalDataManager.getInstance(app).updateShopEnv(ShopMode.PRODUCTION)
    }

    @Test
    fun withTheServerStoppedTheLoadReportsServerDownAndTheShopShowsTheErrorDialog() {
        // If LifeServerStandIn still answers on port 80, the failures asserted below would not
        // follow, so the test stops here.
        assertFalse("nothing may listen on port 80 for this test", LifeServerStandIn.answers())
        val bridge = TocaLifeShopNativeBridge.getInstance(app)
        bridge.onApplicationPause(false)
        assertFalse(isLifeServerReachable(app))
        // runBlocking waits for the suspend overload of initializeShop to finish, so the one
        // message sent to Unity can be checked at once.
        runBlocking { bridge.initializeShop(Ref.BooleanRef().apply { element = true }, getIAPManager(app)) }
        assertEquals(listOf(listOf("TocaLifeShop", "LifeShopDidLoad", "false")), UnityPlayer.sentMessages)

        // Both requestToken functions, the shop's and the world's, give an empty string rather
        // than throwing when nothing answers.
        assertEquals("", runBlocking { requestToken(app) })
        assertEquals("", com.renratia.life.world.requestToken(app))
        assertFalse(com.renratia.life.world.registerInCloud(app, retryOnUnauthorized = true))

        Robolectric.buildActivity(ShopActivity::class.java).setup()
        waitFor("the error dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertEquals(app.getString(R.string.shop_dialog_unknown_error), shadowOf(ShadowDialog.getLatestDialog() as AlertDialog).message)
    }

    @Test
    fun answersThatAreNotJsonFailWithoutATokenOrContent() {
        // Binding port 80 fails at once if something already listens there; backlog 0 means the
        // system default.
        val server = HttpServer.create(InetSocketAddress("localhost", 80), 0)
        server.createContext("/") { exchange ->
            val garbage = "{\"token\": <html>".toByteArray()
            exchange.sendResponseHeaders(200, garbage.size.toLong())
            exchange.responseBody.use { it.write(garbage) }
        }
        server.start()
        try {
            val service = LifeServiceFactory.getLifeService(app, ShopMode.PRODUCTION)
            assertTrue(runBlocking { service.getStoreContent(1, false) } is Failure)
            assertTrue(runBlocking { service.versionCheck("1.0") } is Failure)
            assertEquals("", runBlocking { requestToken(app) })
            assertEquals("", com.renratia.life.world.requestToken(app))
        } finally {
            // stop(0) closes without waiting for open exchanges, freeing the port for later tests.
            server.stop(0)
        }
    }
}
