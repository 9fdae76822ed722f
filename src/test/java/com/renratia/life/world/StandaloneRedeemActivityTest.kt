/*
 * Checks that StandaloneRedeemActivity, on each listed non-Kindle platform, shows a running loader
 * animation and a non-default typeface, then finishes cancelled without any call to the life
 * server.
 */
package com.renratia.life.world

import android.app.Activity
import android.graphics.drawable.AnimationDrawable
import android.widget.TextView
import com.renratia.TocaConfiguration
import com.renratia.lifeshop.ShopPlayer.readString
import com.renratia.lifeshop.model.waitFor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class StandaloneRedeemActivityTest {
    /**
     * Re-initialises TocaConfiguration after each test, since each test reads a platform value
     * into the activity.
     */
    @After
    fun mockAgain() = TocaConfiguration.init(RuntimeEnvironment.getApplication())

    @Test
    fun googlePlayAndOtherPlatformsButKindleCancelWithoutContactingTheServer() {
        listOf("GooglePlay", "Mock", "SamsungStore").forEach { platform ->
            val controller = Robolectric.buildActivity(StandaloneRedeemActivity::class.java)
            // The platform is read before setup(), so it is in place when the activity is created.
            val activity = controller.get().readString("platform", platform)
            controller.setup()
            assertTrue((activity.loader.background as AnimationDrawable).isRunning)
            assertNotEquals(TextView(activity).typeface, activity.textView.typeface)
            // The redeem finishes asynchronously, so the test polls until the activity is
            // finishing before it reads the result.
            waitFor("the redeem on $platform to finish") { activity.isFinishing }
            assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
        }
        // Neither a token nor a registration was asked of the life server (API.kt logs each call).
        assertEquals(emptyList<String>(), ShadowLog.getLogsForTag(TAG).map { it.msg })
    }
}
