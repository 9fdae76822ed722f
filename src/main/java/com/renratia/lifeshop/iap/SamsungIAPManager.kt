/*
 * Runs purchases through Samsung's IapHelper behind IAPProductManager, turning each SDK callback
 * into a suspend result with suspendCoroutine. getInstance keeps one shared manager for the
 * application. initialize runs its callback at once and again on every shop mode change that
 * SamsungShopModeHelper reports. requestPurchase starts the payment, then reads the owned list
 * through getPurchaseUpdates to find the receipt, and fulfillPurchase later consumes that receipt
 * when the order succeeded and the item is consumable.
 */
package com.renratia.lifeshop.iap

import android.app.Activity
import android.app.Application

import com.samsung.android.sdk.iap.lib.helper.HelperDefine
import com.samsung.android.sdk.iap.lib.helper.IapHelper
import com.samsung.android.sdk.iap.lib.vo.ErrorVo
import com.renratia.lifeshop.utils.logDebug

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * Samsung IAP manager over the Samsung IAP SDK's IapHelper. Every product is consumable: a
 * fulfilled purchase is consumed, so it is not restored again.
 */
class SamsungIAPManager(private val app: Application) : IAPProductManager {

    /**
     * Every PurchaseSuccess and PurchaseFailed this manager returns carries this name.
     */
    override val storeName: String = "SamsungStore"

    /**
     * initialize hands an instance to SamsungShopModeHelper, which calls it with the new operation
     * mode.
     */
    interface ShopModeChangeListener {
        fun onShopModeChanged(mode: HelperDefine.OperationMode)
    }

    companion object {
        /**
         * Double-checked locking: the volatile read skips the lock once the manager exists, and
         * the second check inside synchronized keeps two racing threads from building two
         * managers. Only the first app passed in is kept.
         */
        @Volatile
        private var INSTANCE: SamsungIAPManager? = null
        private val TAG = SamsungIAPManager::class.java.simpleName

        fun getInstance(app: Application): SamsungIAPManager = INSTANCE ?: synchronized(this) {
            INSTANCE ?: SamsungIAPManager(app).also { INSTANCE = it }
        }
    }

    private val iapHelper = IapHelper.getInstance(app)

    // Called again when the shop mode switches the helper's operation mode, as owned items may differ.
    override fun initialize(callback: () -> Unit) {
        SamsungShopModeHelper.setShopModeChangeListener(object : ShopModeChangeListener {
            override fun onShopModeChanged(mode: HelperDefine.OperationMode) {
                logDebug(TAG, "onShopModeChanged($mode)")
                callback()
            }
        })
        callback()
    }

    /**
     * Always reports the store as available; nothing is checked here.
     */
    override fun isIapEnabled(): Boolean {
        return true
    }

    /**
     * An SDK error gives an empty list rather than an exception, so a caller sees the same result
     * as owning nothing.
     */
    override suspend fun getPurchaseUpdates(): List<PurchaseData> = suspendCoroutine { continuation ->
        iapHelper.getOwnedList { error, ownedProducts ->
            logDebug(TAG, "getOwnedList() -> ${error.errorCode}: ${error.errorString}")
            continuation.resume(
                if (error.errorCode == HelperDefine.IAP_ERROR_NONE) {
                    SamsungIAPHelper.ownedProductVoListToPurchaseDataList(app.packageName, ownedProducts)
                } else {
                    emptyList()
                }
            )
        }
    }

    /**
     * SamsungIAPHelper joins the skus into one comma separated string for the SDK; an error again
     * gives an empty list.
     */
    override suspend fun getProductInfo(skus: List<String>): List<IAPProductInfo> = suspendCoroutine { continuation ->
        iapHelper.getProductsDetails(SamsungIAPHelper.getCommaSeparatedListFromList(skus)) { error, products ->
            logDebug(TAG, "getProductsDetails($skus) -> ${error.errorCode}: ${error.errorString}")
            continuation.resume(
                if (error.errorCode == HelperDefine.IAP_ERROR_NONE) {
                    SamsungIAPHelper.productVoListToIAPProductInfoList(products)
                } else {
                    emptyList()
                }
            )
        }
    }

    override suspend fun requestPurchase(sku: String, activity: Activity?): PurchaseResult {
        // The startPayment callback gives only an ErrorVo, so the receipt has to be read
        // afterwards.
        val error = suspendCoroutine<ErrorVo> { continuation ->
            iapHelper.startPayment(sku) { continuation.resume(it) }
        }
        return when (error.errorCode) {
            // The paid item is in the owned list from now on, with its purchase id.
            HelperDefine.IAP_ERROR_NONE -> getPurchaseUpdates().firstOrNull { it.productId == sku }
                ?.let { PurchaseSuccess(PurchaseResponseCodes.SUCCESS, storeName, it) }
                ?: PurchaseFailed(PurchaseResponseCodes.FAILED, storeName, "Paid, but $sku is not owned")
            // A user cancel maps to CANCEL, which lets callers tell it apart from other failures
            // that map to FAILED.
            SamsungIAPHelper.SAMSUNG_IAP_ERROR_CANCELLED ->
                PurchaseFailed(PurchaseResponseCodes.CANCEL, storeName, error.errorString)
            else -> PurchaseFailed(PurchaseResponseCodes.FAILED, storeName, error.errorString)
        }
    }

    /**
     * When success is false or the item is not consumable, the item is not consumed.
     */
    override suspend fun fulfillPurchase(purchaseData: PurchaseData, success: Boolean) {
        if (success && purchaseData.isConsumable) {
            // The consume result is only logged, and nothing retries it.
            iapHelper.consumePurchasedItems(purchaseData.orderId) { error ->
                logDebug(TAG, "consumePurchasedItems(${purchaseData.orderId}) -> ${error.errorCode}: ${error.errorString}")
            }
        }
    }
}
