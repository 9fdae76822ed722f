/*
 * Keeps a single shop-mode listener and forwards each mode change to the Samsung IapHelper
 * instance for the given application. Setting a listener replaces the previous one.
 */
package com.renratia.lifeshop.iap

import android.app.Application

import com.samsung.android.sdk.iap.lib.helper.HelperDefine
import com.samsung.android.sdk.iap.lib.helper.IapHelper

object SamsungShopModeHelper {

    private var shopOperationModeChangeListener: SamsungIAPManager.ShopModeChangeListener? =
        null

    fun setShopModeChangeListener(listener: SamsungIAPManager.ShopModeChangeListener) {
        shopOperationModeChangeListener = listener
    }

    fun setOperationMode(application: Application, mode: HelperDefine.OperationMode) {
        // The listener is told before IapHelper applies the mode; with no listener set, only
        // IapHelper is updated.
        shopOperationModeChangeListener?.onShopModeChanged(mode)
        IapHelper.getInstance(application).setOperationMode(mode)
    }
}
