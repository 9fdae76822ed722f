/*
 * Adapts Play Billing callbacks to coroutines: each Suspended listener is built around a
 * Continuation, and its callback resumes it with the answer mapped to the shop's types,
 * IAPProductInfo, PurchaseResult or PurchaseData. The product and connection listeners also write
 * state on the GoogleIAPManager: the cached sku details and the isConnecting and initialized
 * flags. Where the billing client can call back more than once, a guard lets only the first call
 * resume, since resuming a continuation twice throws IllegalStateException.
 * FulfillPurchaseListener only logs the acknowledgement result.
 */
package com.renratia.lifeshop.iap

import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchaseHistoryRecord
import com.android.billingclient.api.PurchaseHistoryResponseListener
import com.android.billingclient.api.PurchasesResponseListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener
import com.renratia.lifeshop.model.GooglePayload
import com.renratia.lifeshop.utils.logDebug
import org.json.JSONObject
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref

/**
 * Caches the sku details on the manager (requestPurchase needs them) and resumes with the product
 * info. resumed holds the first answer, so a second callback is dropped.
 */
class SuspendedProductInfoListener(
    private val resumed: Ref.ObjectRef<Any>,
    private val continuation: Continuation<List<IAPProductInfo>>,
    private val manager: GoogleIAPManager,
    private val params: SkuDetailsParams
) : SkuDetailsResponseListener {
    override fun onSkuDetailsResponse(billingResult: BillingResult, skuDetailsList: List<SkuDetails>?) {
        // The response is logged before the guard, so a dropped duplicate still shows in the log.
        manager.logBillingResponseCode("onSkuDetailsResponse(${params.skusList})", billingResult)
        if (resumed.element != null) {
            return
        }
        // Stored even when null, and it replaces whatever details an earlier query cached.
        manager.skuDetails = skuDetailsList
        // A null list maps to no products. Example: a sku shown as "$0.99" gives Price(990000,
        // "USD", "$0.99"), since Play amounts are in micros.
        val productInfo = skuDetailsList.orEmpty().map {
            IAPProductInfo(
                sku = it.sku,
                name = it.title,
                description = it.description,
                price = Price(it.priceAmountMicros, it.priceCurrencyCode, it.price),
                imageUrl = it.iconUrl
            )
        }
        // Marked before resuming, so any later callback returns at the check above.
        resumed.element = productInfo
        continuation.resume(productInfo)
    }
}

/**
 * Resumes once the connection attempt ends, whichever way.
 */
class SuspendedConnectListener(
    private val continuation: Continuation<Unit>,
    private val manager: GoogleIAPManager
) : BillingClientStateListener {
    /**
     * Setup can finish and the service can later disconnect, reaching both methods; this flag
     * keeps the resume to one.
     */
    private val resumed = AtomicBoolean(false)

    override fun onBillingSetupFinished(billingResult: BillingResult) {
        // Sets manager.initialized when the result is OK.
        manager.logBillingResponseCode("SuspendedConnectListener.onBillingSetupFinished", billingResult)
        // Cleared on both paths, so isConnecting is false once the attempt has ended either way.
        manager.isConnecting.set(false)
        // getAndSet checks and marks in one atomic step, so only the first callback resumes.
        if (!resumed.getAndSet(true)) continuation.resume(Unit)
    }

    override fun onBillingServiceDisconnected() {
        manager.isConnecting.set(false)
        // A disconnect drops initialized even if setup had succeeded earlier.
        manager.initialized.set(false)
        if (!resumed.getAndSet(true)) continuation.resume(Unit)
    }
}

/**
 * Looks for skuId in the purchase history: an owned purchase comes back as PurchaseSuccess with
 * ALREADY_OWNED, so it can be claimed and fulfilled.
 */
class SuspendedPurchaseHistoryListener(
    private val continuation: Continuation<PurchaseResult>,
    private val manager: GoogleIAPManager,
    private val skuId: String
) : PurchaseHistoryResponseListener {
    override fun onPurchaseHistoryResponse(billingResult: BillingResult, records: List<PurchaseHistoryRecord>?) {
        manager.logBillingResponseCode("onPurchaseHistoryResponse($skuId)", billingResult)
        val record = records?.firstOrNull { it.skus.contains(skuId) }
        // A failed query and a missing record both still report ALREADY_OWNED, as a failure with
        // nothing to claim.
        if (billingResult.responseCode != BillingClient.BillingResponseCode.OK || record == null) {
            continuation.resume(PurchaseFailed(
                PurchaseResponseCodes.ALREADY_OWNED,
                manager.storeName,
                "User already owns product, failed to find it in the purchase history"
            ))
            return
        }
        // optString gives an empty orderId when the record's JSON lacks one; any record found
        // counts as PURCHASED.
        continuation.resume(PurchaseSuccess(
            responseCode = PurchaseResponseCodes.ALREADY_OWNED,
            storeName = manager.storeName,
            result = PurchaseData(
                orderId = JSONObject(record.originalJson).optString("orderId"),
                productId = skuId,
                purchaseTime = record.purchaseTime,
                purchaseToken = record.purchaseToken,
                purchaseState = PurchaseState.PURCHASED,
                packageName = manager.app.packageName,
                developerPayload = record.developerPayload,
                originalJson = record.originalJson,
                payload = GooglePayload(json = record.originalJson, signature = record.signature)
            )
        ))
    }
}

/**
 * Resumes with the current in-app purchases, or an empty list when the query fails.
 */
class SuspendedPurchasesListener(
    private val continuation: Continuation<List<PurchaseData>>
) : PurchasesResponseListener {
    override fun onQueryPurchasesResponse(billingResult: BillingResult, purchases: List<Purchase>) {
        if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
            // The caller gets the same empty list for a failed query as for no purchases; only
            // this log tells them apart.
            logDebug(GoogleIAPManager.TAG, "onQueryPurchasesResponse(${billingResult.responseCode}, ${billingResult.debugMessage})")
            continuation.resume(emptyList())
            return
        }
        continuation.resume(toPurchaseData(purchases))
    }
}

/**
 * Holds no state and only logs, so one shared instance serves every acknowledgement.
 */
object FulfillPurchaseListener : AcknowledgePurchaseResponseListener {
    override fun onAcknowledgePurchaseResponse(billingResult: BillingResult) {
        logDebug(GoogleIAPManager.TAG, "onAcknowledgePurchaseResponse(${billingResult.responseCode}, ${billingResult.debugMessage})")
    }
}
