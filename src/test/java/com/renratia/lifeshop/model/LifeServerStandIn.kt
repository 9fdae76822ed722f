package com.renratia.lifeshop.model

import android.os.Looper
import android.provider.Settings
import com.renratia.lifeshop.events.storeBus
import com.renratia.lifeshop.iap.IAPProductManager
import com.renratia.lifeshop.shop.ShopManager
import com.renratia.lifeshop.unity.TocaLifeShopNativeBridge
import com.unity3d.player.UnityPlayer
import java.io.File
import java.net.Socket
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Runs the life server stand-in (stubs/life-server/LifeServer.java) on port 80 for the tests that
 * need it, and keeps the lines it logs ("POST /accounts -> 200") in [requests].
 */
object LifeServerStandIn {
    val requests = CopyOnWriteArrayList<String>()
    private var process: Process? = null

    fun start() {
        process = ProcessBuilder(File(System.getProperty("java.home"), "bin/java").path, "stubs/life-server/LifeServer.java")
            .redirectErrorStream(true).start()
        val output = process!!.inputStream.bufferedReader()
        Thread { output.forEachLine { println("life server: $it"); requests.add(it) } }.apply { isDaemon = true }.start()
        val end = System.currentTimeMillis() + 60_000
        while (!answers()) {
            check(process!!.isAlive && System.currentTimeMillis() < end) { "the life server stand-in did not start" }
            Thread.sleep(100)
        }
    }

    fun stop() {
        process?.destroy()
        process?.waitFor()
        process = null
    }

    /** Waits a moment for the stand-in's log to catch up, then checks it holds just [expected]. */
    fun assertRequests(vararg expected: String) {
        val end = System.currentTimeMillis() + 5_000
        while (requests.size < expected.size && System.currentTimeMillis() < end) Thread.sleep(20)
        assertEquals(expected.toList(), requests)
    }

    fun answers() = try {
        Socket("localhost", 80).close()
        true
    } catch (e: Exception) {
        false
    }
}

/**
 * Runs the main looper and waits (coroutines on Dispatchers.IO run on real threads) until
 * [condition] holds; fails after [ms].
 */
fun waitFor(what: String, ms: Long = 20_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + ms
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(20)
    }
}

/**
 * Forgets the singletons, bus subscribers, sticky events and game messages that an earlier test left behind, and
 * gives the device the ANDROID_ID that a real one has (Robolectric leaves it null).
 */
fun freshModule() {
    Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID, "0123456789abcdef")
    listOf(TocaLifeShopNativeBridge::class.java, LocalDataManager::class.java, ShopManager::class.java).forEach {
        val field = it.getDeclaredField("instance").apply { isAccessible = true }
        (field.get(null) as? TocaLifeShopNativeBridge)?.onApplicationPause(true)
        field.set(null, null)
    }
    storeBus.removeAllStickyEvents()
    // Shops and screens an earlier test left open would still hear the bus; the stores stay.
    val subscribers = EventBus::class.java.getDeclaredField("typesBySubscriber").apply { isAccessible = true }
    (subscribers.get(storeBus) as Map<*, *>).keys.toList().filter { it !is IAPProductManager }.forEach { storeBus.unregister(it) }
    UnityPlayer.sentMessages.clear()
}
