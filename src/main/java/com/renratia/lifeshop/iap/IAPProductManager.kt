package com.renratia.lifeshop.iap

import android.app.Activity
import android.app.Application
import com.renratia.lifeshop.extensions.Platform
import com.renratia.lifeshop.extensions.getCurrentTocaPlatform

/**
 * A store's in-app purchases: product info, purchases, their fulfilment.
 */
interface IAPProductManager {
    val storeName: String

    /**
     * Calls callback at once, then again whenever the store's data may have changed.
     */
    fun initialize(callback: () -> Unit)

    fun isIapEnabled(): Boolean

    suspend fun getPurchaseUpdates(): List<PurchaseData>

    suspend fun getProductInfo(skus: List<String>): List<IAPProductInfo>

    suspend fun requestPurchase(sku: String, activity: Activity?): PurchaseResult

    suspend fun fulfillPurchase(purchaseData: PurchaseData, success: Boolean)
}

/**
 * The manager of the platform named by the "platform" string resource; each is one instance per
 * process.
 */
fun getIAPManager(app: Application): IAPProductManager {
    return when (getCurrentTocaPlatform(app)) {
        Platform.GOOGLE -> GoogleIAPManager.getInstance(app)
        Platform.AMAZON -> AmazonIAPManager.getInstance(app)
        Platform.SAMSUNG -> SamsungIAPManager.getInstance(app)
        else -> MockIAPManager.getInstance(app)
    }
}
