/*
 * Wraps the Google Play Billing client so the module can list in-app products, read owned
 * purchases, and buy and acknowledge them through suspend calls. getInstance builds a single
 * manager, creates the client, starts its connection and registers for lifecycle events; a
 * successful setup marks it initialized and reruns the callback given to initialize. Each query
 * hands the client a listener holding a coroutine continuation, and the caller stays suspended
 * until that listener resumes it. A purchase starts in requestPurchase, is answered in
 * onPurchasesUpdated, becomes purchaseResult in handlePurchaseResponse, and is read once
 * requestingPurchase is cleared.
 */
package com.renratia.lifeshop.iap

import android.app.Activity
import android.app.Application
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.renratia.lifeshop.events.LifeCycleEvent
import com.renratia.lifeshop.events.LifeCycleState
import com.renratia.lifeshop.events.storeBus
import com.renratia.lifeshop.model.GooglePayload
import com.renratia.lifeshop.model.Payload
import com.renratia.lifeshop.utils.logDebug
import com.renratia.lifeshop.utils.logWarning
import kotlinx.coroutines.delay
import org.greenrobot.eventbus.Subscribe
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.suspendCoroutine
import kotlin.jvm.internal.Ref

/**
 * Acts as both the client's connection listener and its purchase listener, so setup, disconnect
 * and purchase callbacks started with this object all land here.
 */
class GoogleIAPManager(internal val app: Application) : IAPProductManager,
    BillingClientStateListener, PurchasesUpdatedListener {
    override val storeName: String = "GooglePlay"

    companion object {
        /**
         * Volatile, and assigned only after init() inside the lock, so a thread reading it outside
         * the lock sees an instance that is already set up.
         */
        @Volatile
        private var INSTANCE: GoogleIAPManager? = null
        internal val TAG = GoogleIAPManager::class.java.simpleName
        /**
         * Milliseconds that waitForIt waits before giving up, used only when its shouldTimeout
         * argument is true.
         */
        private var TIMEOUT = 5000
        /**
         * The second null test inside synchronized stops two threads that both saw null from each
         * building a client. The app argument matters only on the first call; later calls return
         * the existing instance whatever Application they pass.
         */
        fun getInstance(app: Application): GoogleIAPManager =
            INSTANCE ?: synchronized(this) {
                INSTANCE ?: GoogleIAPManager(app).also {
                    it.init()
                    INSTANCE = it
                }
            }
    }

    private lateinit var billingClient: BillingClient
    /**
     * Details a purchase is launched with; requestPurchase fails with NOT_READY when this is null
     * or holds no entry for the requested sku.
     */
    internal var skuDetails: List<SkuDetails>? = null
    /**
     * True after a setup reported OK, false after a disconnect; isIapEnabled returns it.
     */
    internal var initialized = AtomicBoolean(false)
    /**
     * Set while a connection attempt runs so reconnect does not start a second one;
     * onBillingSetupFinished and onBillingServiceDisconnected clear it.
     */
    internal var isConnecting = AtomicBoolean(false)
    /**
     * Busy flags: while one is set, a new call of the matching method returns cached data (product
     * info, purchase updates) or, for a purchase, fails.
     */
    private val gettingProductInfo = AtomicBoolean(false)
    private val requestingPurchaseUpdates = AtomicBoolean(false)
    private val requestingPurchase = AtomicBoolean(false)
    /**
     * Last product info fetched, handed to callers that overlap a running fetch.
     */
    private var productData: List<IAPProductInfo>? = null
    /**
     * Last purchase list; onPurchasesUpdated also replaces it when an update arrives while a
     * purchase query is flagged.
     */
    private var purchaseUpdates: List<PurchaseData>? = null

    /**
     * Outcome of the current purchase, written by the callbacks and read by requestPurchase after
     * its wait.
     */
    private var purchaseResult: PurchaseResult? = null
    /**
     * Sku of the purchase in progress, used to pick the matching Purchase from the callback's
     * list; cleared once onPurchasesUpdated handles the flow's answer.
     */
    private var purchaseRequestSku: String? = null
    /**
     * A no-op until initialize is called, so a setup that finishes earlier triggers nothing.
     */
    private var onIapChanged: () -> Unit = {}

    // Called again when a billing connection is set up, since product info can only be had then.
    override fun initialize(callback: () -> Unit) {
        // Replaces any earlier callback; only the latest one is rerun on a later successful setup.
        onIapChanged = callback
        callback()
    }

    /**
     * Runs once from getInstance, before the instance is published.
     */
    private fun init() {
        // initialized turns true only in setup callbacks, so this returns early only if a
        // connection already reported OK.
        if (initialized.get()) {
            return
        }

        // Setting this manager as listener routes every purchase update to onPurchasesUpdated.
        billingClient = BillingClient
            .newBuilder(app.applicationContext)
            .setListener(this)
            .enablePendingPurchases()
            .build()


        // startConnection reports back to onBillingSetupFinished or onBillingServiceDisconnected
        // on this object.
        if (billingClient.isReady.not()) {
            logDebug(TAG, "Google Play BillingClient: Start connection...")
            billingClient.startConnection(this)
        }

        // Lifecycle events posted on storeBus then reach onLifecycleEvent.
        storeBus.register(this)
    }

    override suspend fun getPurchaseUpdates(): List<PurchaseData> {
        // getAndSet returns the old value, so a caller arriving while a query runs gets the last
        // cached list, or an empty list if none was fetched, instead of issuing a second query.
        if (requestingPurchaseUpdates.getAndSet(true)) {
            return purchaseUpdates ?: emptyList()
        }

        // reconnect can return before a connection exists, for example when another attempt is
        // already running; the query is issued either way.
        if (!billingClient.isReady) {
            reconnect()
        }

        purchaseUpdates = suspendedPurchasesAsync()

        // Cleared after the query so the next call queries again; onPurchasesUpdated can also
        // clear it.
        requestingPurchaseUpdates.set(false)
        return purchaseUpdates ?: emptyList()
    }

    override suspend fun getProductInfo(skus: List<String>): List<IAPProductInfo> {
        // Same guard as getPurchaseUpdates: overlapping calls get the cached productData, even
        // when it was fetched for a different list of skus.
        if (gettingProductInfo.getAndSet(true)) {
            return productData ?: emptyList()
        }

        if (!billingClient.isReady) {
            logDebug(TAG,"getProductInfo() -> Billing client is not ready, will try to reconnect")
            reconnect()
        } else {
            logDebug(TAG, "getProductInfo() -> Billing client is ready!")
        }

        // Queries only one-time in-app products (INAPP), not subscriptions.
        val params = SkuDetailsParams.newBuilder().setSkusList(skus).setType(BillingClient.SkuType.INAPP).build()

        // Replaces the cache, so later overlapping calls see these products.
        productData = suspendedProductInfo(params)

        gettingProductInfo.set(false)

        return productData ?: emptyList()
    }

    override suspend fun requestPurchase(sku: String, activity: Activity?): PurchaseResult {
        if (!billingClient.isReady) {
            logWarning(TAG,"requestPurchase(" + sku + ") -> Billing client not ready for purchase, will try to reconnect")
            reconnect()
        }

        // Checked again because reconnect returns without waiting when another connection attempt
        // is running, so the client may still not be ready.
        if (!billingClient.isReady) {
            return PurchaseFailed(
                PurchaseResponseCodes.NOT_READY,
                storeName,
                "BillingClient not ready."
            )
        }

        if (activity == null) {
            return PurchaseFailed(
                PurchaseResponseCodes.FAILED,
                storeName,
                errorString = "Activity was null when launching purchase flow"
            )
        }

        // One purchase flow at a time; the flag is set only after a launch returns OK and is
        // cleared in onPurchasesUpdated or onDestroy.
        if (requestingPurchase.get()) {
            return PurchaseFailed(
                PurchaseResponseCodes.NOT_READY,
                storeName,
                "Purchase flow already on it's way"
            )
        }

        val skuDetails = skuDetails?.firstOrNull { it.sku == sku }
        if (skuDetails == null) {
            return PurchaseFailed(
                PurchaseResponseCodes.NOT_READY,
                storeName,
                "No skudetails found for sku"
            )
        }

        // Recorded before launching so handlePurchaseResponse can match the callback's purchases
        // against it.
        purchaseRequestSku = sku
        // A result of an earlier purchase must not answer this one.
        purchaseResult = null
        val flowParams: BillingFlowParams =
            BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build()
        val result: BillingResult = billingClient.launchBillingFlow(activity, flowParams)
        // The launch result decides whether to wait: OK means an answer will come through
        // onPurchasesUpdated, while other codes leave requestingPurchase false so the wait below
        // returns at once.
        when (result.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                requestingPurchase.set(true)
            }
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                // Set here because no purchase callback is awaited; the ALREADY_OWNED fallback
                // below then looks for the existing purchase.
                purchaseResult = PurchaseFailed(
                    PurchaseResponseCodes.ALREADY_OWNED,
                    storeName,
                    result.debugMessage
                )
            }
            else -> {
                // No purchaseResult is set here, so the method returns TIMED_OUT.
                logWarning(TAG, "launchBillingFlow responsecode looks unhealthy: " + result.responseCode)
            }
        }

        // Polls every 30 ms with no time limit, until onPurchasesUpdated, after storing
        // purchaseResult, or onDestroy clears the flag.
        waitForIt(requestingPurchase,false)

        // An ALREADY_OWNED failure, from the launch or from the callback when no receipt matched,
        // leads to a lookup: a pending entry among current purchases gives PurchasePending;
        // otherwise the purchase history is searched and only a PurchaseSuccess replaces the
        // failure, so any other answer keeps ALREADY_OWNED.
        if (purchaseResult is PurchaseFailed) {
            if ((purchaseResult as PurchaseFailed).errorCode == PurchaseResponseCodes.ALREADY_OWNED) {
                val pendingPurchase = getPurchaseUpdates().firstOrNull { it.productId == purchaseRequestSku }

                if (pendingPurchase != null && pendingPurchase.purchaseState == PurchaseState.PENDING) {
                    return PurchasePending(PurchaseResponseCodes.SUCCESS, storeName, pendingPurchase)
                } else {
                    val result = suspendedPurchaseHistoryAsync(sku)
                    if (result is PurchaseSuccess) {
                        purchaseResult = result
                    }
                }
            }
        }

        // Example: a launch returning SERVICE_UNAVAILABLE sets neither a result nor the flag, so
        // the call ends here with TIMED_OUT.
        return purchaseResult ?: PurchaseFailed(
            PurchaseResponseCodes.TIMED_OUT,
            storeName,
            "PurchaseResult was null when returning"
        )
    }

    internal suspend fun suspendedProductInfo(params: SkuDetailsParams): List<IAPProductInfo> {
        logDebug(TAG, "suspendedProductInfo() -> Will launch suspendcoroutine")
        // Suspends until the listener resumes the continuation it is given; the listener also
        // receives this manager and the original params.
        return suspendCoroutine { continuation ->
            logDebug(TAG, "suspendedProductInfo() -> Calling billingClient.querySkuDetailsAsync(params)")
            billingClient.querySkuDetailsAsync(params,
                                               SuspendedProductInfoListener(Ref.ObjectRef<Any>(),
                                                                            continuation,
                                                                            this,
                                                                            params))
        }
    }

    internal suspend fun suspendedConnect() {
        logDebug(TAG,"suspendedConnect()")
        // Suspends until SuspendedConnectListener resumes it; this connection's callbacks go to
        // that listener, not to onBillingSetupFinished on this object.
        suspendCoroutine<Unit> { continuation ->
            billingClient.startConnection(SuspendedConnectListener(continuation, this))
        }
    }

    internal suspend fun suspendedPurchaseHistoryAsync(skuId: String): PurchaseResult {
        logDebug(TAG,"suspendedPurchaseHistoryAsync(" + skuId + ")")
        // Searches the INAPP purchase history for skuId; the listener decides which PurchaseResult
        // to resume with.
        return suspendCoroutine { continuation ->
            billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP,
                                                    SuspendedPurchaseHistoryListener(continuation, this, skuId))
        }
    }

    internal suspend fun suspendedPurchasesAsync(): List<PurchaseData> {
        logDebug(TAG,"suspendedPurchasesAsync()")
        // Lists currently owned INAPP purchases, suspending until the listener resumes with them.
        return suspendCoroutine { continuation ->
            billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, SuspendedPurchasesListener(continuation))
        }
    }

    internal suspend fun reconnect() {
        // getAndSet lets only the first caller connect; a concurrent caller returns at once
        // without waiting for that connection.
        if (isConnecting.getAndSet(true)) {
            return
        }

        // Already connected, so only the flag taken above is dropped.
        if (billingClient.isReady) {
            isConnecting.set(false)
        } else {
            suspendedConnect()
        }
    }

    override suspend fun fulfillPurchase(purchaseData: PurchaseData, success: Boolean) {
        // Acknowledges only successful purchases that are not yet acknowledged; the request goes
        // to FulfillPurchaseListener and this returns without waiting for its answer.
        if (success && purchaseData.fulfilled.not()) {
            val params = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchaseData.purchaseToken)
                .build()

            billingClient.acknowledgePurchase(params, FulfillPurchaseListener)
        }
    }

    override fun isIapEnabled(): Boolean {
        // True only between a successful setup and the next disconnect.
        return initialized.get()
    }

    /**
     * Turns the purchase flow's callback into purchaseResult, keyed on the response code and the
     * state of the first purchase whose skus contain purchaseRequestSku.
     */
    private fun handlePurchaseResponse(billingResult: BillingResult, purchases: List<Purchase>) {
        logDebug(TAG,"handlePurchaseResponse([" + billingResult.responseCode + ", " + billingResult.debugMessage + "], " + purchases + ")")
        val sku = purchaseRequestSku
        // With no recorded sku no purchase can be matched, so the flow ends as FAILED.
        if (sku == null) {
            logDebug(TAG,"handlePurchaseResponse([" + billingResult.responseCode + ", " + billingResult.debugMessage + "], " + purchases + ") => purchaseRequestSku is null. Aborting")
            purchaseResult = PurchaseFailed(
                    responseCode = PurchaseResponseCodes.FAILED,
                    storeName = storeName,
                    errorString = "Purchase failed. [PurchaseRequestSku was null, can't finish transaction]"
            )
            return
        }
        val purchase = purchases.firstOrNull { it.skus.contains(sku) }

        when(billingResult.responseCode) {
            BillingClient.BillingResponseCode.USER_CANCELED -> {
                purchaseResult = PurchaseFailed(
                    responseCode = PurchaseResponseCodes.CANCEL,
                    storeName = storeName,
                    errorString = "User cancelled purchase"
                )
            }
            BillingClient.BillingResponseCode.OK -> {
                // OK without a purchase for this sku is inconsistent and ends as FAILED.
                if (purchase == null) {
                    purchaseResult = PurchaseFailed(
                        responseCode = PurchaseResponseCodes.FAILED,
                        storeName = storeName,
                        errorString = "Illegal state in purchase machine"
                    )
                } else {
                    // Under OK, any state other than PURCHASED, such as PENDING, becomes
                    // PurchasePending with a SUCCESS response code.
                    when (purchase.purchaseState) {
                        Purchase.PurchaseState.PURCHASED -> {
                            // fulfilled copies isAcknowledged so fulfillPurchase skips already
                            // acknowledged purchases; a null developerPayload becomes an empty
                            // string.
                            purchaseResult = PurchaseSuccess(
                                responseCode = PurchaseResponseCodes.SUCCESS,
                                storeName = storeName,
                                result = PurchaseData(
                                    orderId = purchase.orderId,
                                    productId = sku,
                                    purchaseTime = purchase.purchaseTime,
                                    purchaseToken = purchase.purchaseToken,
                                    purchaseState = PurchaseState.PURCHASED,
                                    packageName = purchase.packageName,
                                    developerPayload = purchase.developerPayload ?: "",
                                    originalJson = purchase.originalJson,
                                    payload = GooglePayload(json = purchase.originalJson, signature = purchase.signature),
                                    fulfilled = purchase.isAcknowledged
                                )
                            )
                        }

                        else -> {
                            purchaseResult = PurchasePending(
                                responseCode = PurchaseResponseCodes.SUCCESS,
                                storeName = storeName,
                                result = PurchaseData(
                                    orderId = purchase.orderId,
                                    productId = sku,
                                    purchaseTime = purchase.purchaseTime,
                                    purchaseToken = purchase.purchaseToken,
                                    purchaseState = PurchaseState.PENDING,
                                    packageName = purchase.packageName,
                                    developerPayload = purchase.developerPayload ?: "",
                                    originalJson = purchase.originalJson,
                                    payload = GooglePayload(json = purchase.originalJson, signature = purchase.signature),
                                    fulfilled = purchase.isAcknowledged
                                )
                            )
                        }
                    }
                }
            }
            // An owned purchase is reported as if just bought when PURCHASED, or as pending when
            // PENDING.
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                if (purchase == null) {
                    // ALREADY_OWNED here makes requestPurchase look the purchase up again after
                    // its wait.
                    purchaseResult = PurchaseFailed(
                        responseCode = PurchaseResponseCodes.ALREADY_OWNED,
                        storeName = storeName,
                        errorString = "User already owns product, failed to find receipt"
                    )
                } else {
                    when (purchase.purchaseState) {
                        Purchase.PurchaseState.PURCHASED -> {
                            purchaseResult = PurchaseSuccess(
                                responseCode = PurchaseResponseCodes.SUCCESS,
                                storeName = storeName,
                                result = PurchaseData(
                                    orderId = purchase.orderId,
                                    productId = sku,
                                    purchaseTime = purchase.purchaseTime,
                                    purchaseToken = purchase.purchaseToken,
                                    purchaseState = PurchaseState.PURCHASED,
                                    packageName = purchase.packageName,
                                    developerPayload = purchase.developerPayload ?: "",
                                    originalJson = purchase.originalJson,
                                    payload = GooglePayload(json = purchase.originalJson, signature = purchase.signature),
                                    fulfilled = purchase.isAcknowledged
                                )
                            )
                        }

                        Purchase.PurchaseState.PENDING -> {
                            purchaseResult = PurchasePending(
                                responseCode = PurchaseResponseCodes.SUCCESS,
                                storeName = storeName,
                                result = PurchaseData(
                                    orderId = purchase.orderId,
                                    productId = sku,
                                    purchaseTime = purchase.purchaseTime,
                                    purchaseToken = purchase.purchaseToken,
                                    purchaseState = PurchaseState.PENDING,
                                    packageName = purchase.packageName,
                                    developerPayload = purchase.developerPayload ?: "",
                                    originalJson = purchase.originalJson,
                                    payload = GooglePayload(json = purchase.originalJson, signature = purchase.signature),
                                    fulfilled = purchase.isAcknowledged
                                )
                            )
                        }

                        else -> {
                            // Unlike the OK branch, states other than PURCHASED and PENDING count
                            // as failure here.
                            purchaseResult = PurchaseFailed(
                                responseCode = PurchaseResponseCodes.FAILED,
                                storeName = storeName,
                                errorString = "Purchase failed. [" + billingResult.responseCode + "/" + billingResult.debugMessage + "]"
                            )
                        }
                    }
                }
            }
            else -> {
                // Every other code, such as ERROR, becomes FAILED with the code and debug message
                // in the error string.
                purchaseResult = PurchaseFailed(
                    responseCode = PurchaseResponseCodes.FAILED,
                    storeName = storeName,
                    errorString = "Purchase failed. [" + billingResult.responseCode + "/" + billingResult.debugMessage + "]"
                )
            }
        }
    }

    /**
     * Only an OK update refreshes the cached purchase list; any other code clears it, so
     * overlapping getPurchaseUpdates callers then get an empty list.
     */
    private fun handlePurchasesUpdatedResponse(billingResult: BillingResult, purchases: List<Purchase>) {
        when(billingResult.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                purchaseUpdates = toPurchaseData(purchases)
            }
            else -> {
                logDebug(TAG,"handlePurchasesUpdatedResponse(" + billingResult.responseCode + ", " + billingResult.debugMessage + "], " + purchases + ")")
                purchaseUpdates = null
            }
        }
    }

    override fun onBillingServiceDisconnected() {
        logDebug(TAG, "Google Play BillingClient.onBillingServiceDisconnected()...")
        // Clearing both lets the next reconnect start a fresh connection and makes isIapEnabled
        // report false.
        isConnecting.set(false)
        initialized.set(false)
    }

    override fun onBillingSetupFinished(billingResult: BillingResult) {
        logBillingResponseCode("ListenerPattern.onBillingSetupFinished", billingResult)
        // logBillingResponseCode already sets initialized for OK; the callback from initialize is
        // rerun only on OK.
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            initialized.set(true)
            onIapChanged()
        }
        // Cleared on every outcome so a failed setup does not block later reconnect attempts.
        isConnecting.set(false)
    }

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        val responseCode = billingResult.responseCode

        // A running purchase flow takes precedence; otherwise the update goes to a flagged
        // purchase query, and with neither flag set it is ignored.
        if (requestingPurchase.get()) {
            if (purchaseRequestSku == null) {
                logDebug(TAG, "Google Play BillingClient.onPurchasesUpdated(" + responseCode +", " + purchases + ") -> Illegal state, we are requesting purchase but have no idea of what sku\"")
                purchaseResult = PurchaseFailed(
                    responseCode = PurchaseResponseCodes.INVALID_PURCHASE,
                    storeName = storeName,
                    errorString = "Lost track of purchasable sku"
                )
            } else {
                // Only logged; requestPurchase's ALREADY_OWNED fallback does the lookup after the
                // wait ends.
                if (responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED
                    && purchases == null) {
                    logDebug(TAG, "Google Play BillingClient.onPurchasesUpdated, item already owned but purchases was null. Try fetching async...")
                }
                // A null purchase list is passed as empty, so no purchase matches and the result
                // follows from the response code alone.
                handlePurchaseResponse(
                    billingResult,
                    purchases?.toList() ?: emptyList()
                )
            }

            // The result is stored before requestingPurchase is cleared, so requestPurchase, which
            // wakes on that flag, finds its answer in place.
            purchaseRequestSku = null
            requestingPurchase.set(false)
        } else if (requestingPurchaseUpdates.get()) {
            handlePurchasesUpdatedResponse(
                billingResult,
                purchases?.toList() ?: emptyList()
            )

            requestingPurchaseUpdates.set(false)
        }
    }

    /**
     * Receives each LifeCycleEvent posted on storeBus; states without a branch are ignored.
     */
    @Subscribe
    fun onLifecycleEvent(event: LifeCycleEvent) {
        when(event.state) {
            LifeCycleState.ON_CREATE -> {
                onCreate()
            }

            LifeCycleState.ON_PAUSE -> {
                onPause()
            }

            LifeCycleState.ON_RESUME -> {
                onResume()
            }

            LifeCycleState.ON_DESTROY -> {
                onDestroy()
            }

            else -> {
            }
        }
    }

    private fun onResume() {

    }

    private fun onPause() {

    }

    private fun onCreate() {

        // Restarts the connection with this object as listener, so a success reruns the initialize
        // callback.
        if (billingClient.isReady.not()) {
            billingClient.startConnection(this)
        }
    }

    /**
     * Resetting the busy flags releases a requestPurchase waiting in waitForIt, which then returns
     * whatever purchaseResult holds, and lets later calls start new requests.
     */
    private fun onDestroy() {
        if (billingClient.isReady) {

        }

        gettingProductInfo.set(false)
        requestingPurchase.set(false)
        requestingPurchaseUpdates.set(false)
    }

    /**
     * Logs a readable name for the response code; an OK result also marks the manager initialized.
     */
    internal fun logBillingResponseCode(logPrefix: String, result: BillingResult) {
        when (result.responseCode) {
            BillingClient.BillingResponseCode.SERVICE_TIMEOUT -> logDebug(TAG, logPrefix + ": Service Timeout. " + result.debugMessage)
            BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED -> logDebug(TAG, logPrefix + ": Feature Not Supported! " + result.debugMessage)
            BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> logDebug(TAG, logPrefix + ": Service Disconnected! " + result.debugMessage)
            BillingClient.BillingResponseCode.OK -> {
                logDebug(TAG, logPrefix + ": OK!")
                initialized.set(true)
            }
            BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE -> logDebug(TAG, logPrefix + ": Service Unavailable! " + result.debugMessage)
            BillingClient.BillingResponseCode.BILLING_UNAVAILABLE -> logDebug(TAG, logPrefix + ": Billing Unavailable! " + result.debugMessage)
            BillingClient.BillingResponseCode.DEVELOPER_ERROR -> logDebug(TAG, logPrefix + ": Developer Error! " + result.debugMessage)
            BillingClient.BillingResponseCode.ERROR -> logDebug(TAG, logPrefix + ": Error! " + result.debugMessage)
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> logDebug(TAG, logPrefix + ": Item Already Owned! " + result.debugMessage)
            else -> logDebug(TAG, logPrefix + ": Unknown value: " + result.responseCode + ". Message: $ " + result.debugMessage)
        }
    }

    /**
     * Polls the flag every 30 ms. With shouldTimeout, a flag still set once more than TIMEOUT
     * (5000) ms have passed is cleared here, ending the wait after about 167 polls; without it the
     * wait lasts until someone else clears the flag.
     */
    internal suspend fun waitForIt(flag: AtomicBoolean, shouldTimeout: Boolean = true) {
        val startTime = System.currentTimeMillis()
        while(flag.get()) {
            delay(30)
            if (shouldTimeout && System.currentTimeMillis() > startTime + TIMEOUT) {
                flag.set(false)
            }
        }
    }
}

/**
 * The store's purchases in the module's form.
 */
internal fun toPurchaseData(purchases: List<Purchase>) = purchases.map {
    // productId takes only the first sku of each purchase; first() throws for a purchase with no
    // skus.
    PurchaseData(
        orderId = it.orderId,
        productId = it.skus.first(),
        purchaseTime = it.purchaseTime,
        purchaseToken = it.purchaseToken,
        purchaseState = when (it.purchaseState) {
            // Any state other than PURCHASED and PENDING maps to UNKNOWN.
            Purchase.PurchaseState.PURCHASED -> PurchaseState.PURCHASED
            Purchase.PurchaseState.PENDING -> PurchaseState.PENDING

            else -> PurchaseState.UNKNOWN
        },
        packageName = it.packageName,
        developerPayload = it.developerPayload ?: "",
        originalJson = it.originalJson,
        payload = GooglePayload(json = it.originalJson, signature = it.signature),
        fulfilled = it.isAcknowledged
    )
}
