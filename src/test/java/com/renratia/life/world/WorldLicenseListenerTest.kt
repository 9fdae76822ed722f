/*
 * Checks what WorldLicenseListener answers on each store platform and how it handles RETRY. check
 * sets TocaConfiguration's platform through an overridden "platform" string. It can swap the
 * listener's lazy licence checker by reflection, and it returns whatever checkLicense delivered
 * before returning, or null if the callback has not run. The @After step re-initialises the
 * configuration from the application's own resources, so the platform does not carry over to later
 * tests.
 */
package com.renratia.life.world

import android.app.Activity
import android.content.Context
import com.google.android.vending.licensing.LicenseChecker
import com.google.android.vending.licensing.LicenseCheckerCallback
import com.google.android.vending.licensing.Policy
import com.renratia.TocaConfiguration
import com.renratia.lifeshop.ShopPlayer.readString
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class WorldLicenseListenerTest {
    private val activity: Activity by lazy { Robolectric.buildActivity(Activity::class.java).setup().get() }

    /** Test-only: a licence checker that answers RETRY [retries] times (through allow and dontAllow in turn), then LICENSED. */
    private class Retrying(context: Context, private var retries: Int) : LicenseChecker(context, null, "") {
        /**
         * Counts every checkAccess call, including the final LICENSED one, so a checker that
         * finishes after N retries records N+1 asks.
         */
        var asks = 0
        override fun checkAccess(callback: LicenseCheckerCallback) {
            asks++
            when {
                // Post-decrement: with retries = 3 the first three calls compare 3, 2 and 1 and
                // answer RETRY, and the fourth compares 0 and answers LICENSED.
                retries-- <= 0 -> callback.allow(Policy.LICENSED)
                // asks is already 1 on the first call, so the RETRY answers alternate dontAllow,
                // allow, dontAllow and so on.
                asks % 2 == 0 -> callback.allow(Policy.RETRY)
                else -> callback.dontAllow(Policy.RETRY)
            }
        }
    }

    private fun check(platform: String, checker: LicenseChecker? = null): Boolean? {
        TocaConfiguration.init(activity.readString("platform", platform))
        val listener = WorldLicenseListener(activity)
        // The listener's licenseChecker is a Kotlin lazy delegate kept in the field
        // licenseChecker$delegate; replacing it with lazyOf(checker) makes the listener use the
        // test checker.
        checker?.let { WorldLicenseListener::class.java.getDeclaredField("licenseChecker\$delegate").apply { isAccessible = true }.set(listener, lazyOf(it)) }
        var result: Boolean? = null
        listener.checkLicense { result = it }
        return result
    }

    @After
    fun mockAgain() = TocaConfiguration.init(RuntimeEnvironment.getApplication())

    @Test
    fun kindlePassesAndElsewhereTheCheckFails() {
        // Without a replaced checker only Kindle passes.
        assertEquals(listOf(true, false, false, false), listOf("Kindle", "GooglePlay", "SamsungStore", "Mock").map { check(it) })
    }

    @Test
    fun retryAsksAgainUpToThreeTimes() {
        val thrice = Retrying(activity, 3)
        assertEquals(true, check("GooglePlay", thrice))
        val fourTimes = Retrying(activity, 4)
        assertEquals(false, check("GooglePlay", fourTimes))
        // Both checkers are asked four times: thrice answers LICENSED on its fourth ask, while
        // fourTimes still answers RETRY there and the listener gives false rather than asking a
        // fifth time.
        assertEquals(listOf(4, 4), listOf(thrice.asks, fourTimes.asks))
    }
}
