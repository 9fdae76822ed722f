/*
 * Opens a pack's details page on the SamsungStore platform and checks the Samsung IAP toggle of a
 * non-production shop. The toggle must be visible, each click must switch IapHelper's operation
 * mode and toast the new mode's name, and a purchase made afterwards must end in the purchase
 * error dialog. @After clears StoreApp's string overrides so the platform does not carry over to
 * later tests.
 */
package com.renratia.lifeshop

import android.view.View
import android.widget.ToggleButton
import com.renratia.lifeshop.ShopHarness.buy
import com.renratia.lifeshop.ShopHarness.openDetails
import com.samsung.android.sdk.iap.lib.helper.HelperDefine.OperationMode
import com.samsung.android.sdk.iap.lib.helper.IapHelper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

/** S9: the Samsung IAP toggle of a non-production shop. */
@RunWith(RobolectricTestRunner::class)
@Config(application = StoreApp::class)
class ShopActivitySamsungToggleTest {
    @After
    fun restorePlatform() = StoreApp.strings.clear()

    @Test
    fun toggleSwitchesTheSamsungTestModeAndPurchasesStayUnpaid() {
        val controller = openDetails("pack.town", "SamsungStore")
        val shop = controller.get()
        val toggle = shop.findViewById<ToggleButton>(R.id.toggle_samsung_iap)
        assertEquals(View.VISIBLE, toggle.visibility)
        // operationMode is read by reflection from the IapHelper instance each time the lambda
        // runs, so every call sees the current mode.
        val mode = { ReflectionHelpers.getField<OperationMode>(IapHelper.getInstance(shop), "operationMode") }

        // The first click selects test failure and the second switches back to test success.
        toggle.performClick()
        assertEquals("ALWAYS_FAILED", ShadowToast.getTextOfLatestToast())
        assertEquals(OperationMode.OPERATION_MODE_TEST_FAILURE, mode())
        toggle.performClick()
        assertEquals("ALWAYS_SUCCESS", ShadowToast.getTextOfLatestToast())
        assertEquals(OperationMode.OPERATION_MODE_TEST, mode())

        // Even in OPERATION_MODE_TEST, the purchase ends with the purchase error message.
        assertEquals(shop.getString(R.string.shop_dialog_purchase_error), shop.buy())
        // The controller is driven through pause, stop and destroy, so the shop ends the way
        // Android ends an activity.
        controller.pause().stop().destroy()
    }
}
