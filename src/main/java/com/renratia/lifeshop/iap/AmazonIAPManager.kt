/*
 * Turns the Amazon in-app purchasing SDK's callback listener into the suspend functions of
 * IAPProductManager. A request through PurchasingService returns a RequestId, which is kept in a
 * field. A suspend function then polls every 30 ms until the matching listener callback stores its
 * result in a shared field and clears that id. Lifecycle events from storeBus start user-data and
 * purchase-update requests on resume. On destroy they wipe all cached state and set shouldCancel,
 * so late callbacks are dropped. One instance is built through getInstance, which also registers
 * the listener and subscribes to the bus.
 */
package com.renratia.lifeshop.iap

import android.app.Activity
import android.app.Application
import android.content.Context

import com.amazon.device.iap.PurchasingListener
import com.amazon.device.iap.PurchasingService
import com.amazon.device.iap.model.FulfillmentResult
import com.amazon.device.iap.model.ProductDataResponse
import com.amazon.device.iap.model.PurchaseResponse
import com.amazon.device.iap.model.PurchaseUpdatesResponse
import com.amazon.device.iap.model.Receipt
import com.amazon.device.iap.model.RequestId
import com.amazon.device.iap.model.UserDataResponse
import com.renratia.lifeshop.events.LifeCycleEvent
import com.renratia.lifeshop.events.LifeCycleState
import com.renratia.lifeshop.events.storeBus
import com.renratia.lifeshop.model.AmazonPayload
import com.renratia.lifeshop.utils.logDebug
import com.renratia.lifeshop.utils.logWarning

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

import org.greenrobot.eventbus.Subscribe

class AmazonIAPManager(private val app: Application) : PurchasingListener, IAPProductManager {

    /**
     * Stamped onto every PurchaseSuccess and PurchaseFailed this class builds.
     */
    override val storeName: String = "AmazonApps"

    companion object {
        @Volatile
        private var instance: AmazonIAPManager? = null
        private val TAG = AmazonIAPManager::class.java.simpleName

        fun getInstance(app: Application): AmazonIAPManager {
            return instance ?: synchronized(this) {
                instance ?: AmazonIAPManager(app).also {
                    it.init(app)
                    instance = it
                }
            }
        }

        private const val KEY_HISTORY = "history"
        /**
         * In milliseconds. It is measured against System.currentTimeMillis by getPurchaseUpdates
         * and getProductInfo, but requestPurchase has no timeout.
         */
        private const val TIMEOUT = 12000 // 12 sec
    }

    /**
     * Copied into developerPayload of results built in onPurchaseResponse; restored purchases
     * always get an empty payload instead.
     */
    var devPayload: String = ""
    /**
     * While true, every listener callback discards its response. onDestroy sets it and onCreate
     * clears it.
     */
    var shouldCancel: Boolean = false
    /**
     * True only while getProductInfo is sending its chunks; onProductDataResponse stores products
     * only while it is set.
     */
    private var isQueryingSKUs = false

    /**
     * scope is declared further down, but property initializers run during construction, and
     * getInstance calls init only afterwards, so scope already exists here. Setting
     * userdataRequestId lets onUserDataResponse accept the reply.
     */
    private fun init(context: Context) {
        if (initialized) {
            return
        }
        scope.launch(Dispatchers.Main) {
            PurchasingService.registerListener(context, this@AmazonIAPManager)
            userdataRequestId = PurchasingService.getUserData()
            if (!storeBus.isRegistered(this@AmazonIAPManager)) {
                storeBus.register(this@AmazonIAPManager)
            }
        }
    }

    /**
     * SupervisorJob keeps one failing child from cancelling the others. onDestroy cancels only the
     * children, so the scope stays usable afterwards.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    private var initialized: Boolean = false

    /**
     * Null means not fetched yet. Once filled it is served as a cache until onDestroy clears it.
     */
    private var productData: List<IAPProductInfo>? = null
    private var userData: UserData? = null
    /**
     * Collects receipts across every hasMore page of one purchase-updates request.
     */
    private var purchaseUpdates: MutableList<PurchaseData> = mutableListOf()
    private var purchaseResult: PurchaseResult? = null


    // Request Ids
    private var productDataRequestId: RequestId? = null
    /**
     * Each non-null id means a request is still waiting. Callbacks set it to null, which is what
     * ends the polling loops.
     */
    private var userdataRequestId: RequestId? = null
    private var purchaseUpdateRequestId: RequestId? = null
    private var purchaseResponseRequestId: RequestId? = null

    /**
     * A no-op until initialize stores a caller's callback.
     */
    private var onIapChanged: () -> Unit = {}

    // Called again when the user data arrives, since prices take the marketplace's currency.
    override fun initialize(callback: () -> Unit) {
        onIapChanged = callback
        // The first call can come before user data exists, so prices parsed then use an empty
        // marketplace.
        callback()
    }


    /**
     * If a request is already pending, for example one started by onResume, this call joins it
     * instead of starting another, and the list is not reset. startTime is taken once, so the 12 s
     * limit covers every page together. A timeout returns an empty list and drops the pages
     * gathered so far.
     */
    override suspend fun getPurchaseUpdates(): List<PurchaseData> {
        if (purchaseUpdateRequestId == null) {
            purchaseUpdates = mutableListOf()
            purchaseUpdateRequestId = PurchasingService.getPurchaseUpdates(false)
        }

        val startTime = System.currentTimeMillis()
        while (purchaseUpdateRequestId != null) {
            delay(30)

            if (System.currentTimeMillis() > startTime + TIMEOUT) {
                // request timed out. abort
                purchaseUpdateRequestId = null
                logWarning(TAG, "Failed to fetch Purchase Update Request. Request timed out....")
                return emptyList()
            }
        }

        purchaseUpdateRequestId = null
        return purchaseUpdates
    }

    override suspend fun getProductInfo(skus: List<String>): List<IAPProductInfo> {
        // Break the skus into chunks of 100 and request each chunk separately
        val productRequests = skus.chunked(100)

        // Once productData is non-null, the skus argument is ignored and the cached list comes
        // back. Asking for different SKUs needs the reset done by onDestroy.
        if (isQueryingSKUs || productData != null) {
            // if there is an ongoing Product request and hasn't completed yet or
            // we have a product data already fetched and cached in-memory,
            // just return the value
            isQueryingSKUs = false
            return productData ?: emptyList()
        } else {
            isQueryingSKUs = true
            for (request in productRequests) {
                productDataRequestId = null
                productDataRequestId = PurchasingService.getProductData(request.toSet())
                // The timer restarts for each chunk, so three chunks may take up to 36 s in total.
                // A timeout discards products from earlier chunks as well.
                val startTime = System.currentTimeMillis()
                while (productDataRequestId != null) {
                    delay(30)

                    if (System.currentTimeMillis() > startTime + TIMEOUT) {
                        // request timed out. abort
                        productDataRequestId = null
                        productData = null
                        isQueryingSKUs = false
                        return emptyList()
                    }
                }
                productDataRequestId = null
            }
            isQueryingSKUs = false
        }

        return productData ?: emptyList()
    }

    /**
     * A purchase already pending is joined, whatever sku is passed. There is no time limit: the
     * loop ends only when onPurchaseResponse or onDestroy clears the id.
     */
    override suspend fun requestPurchase(sku: String, activity: Activity?): PurchaseResult {
        // Execute purchase request

        if (purchaseResponseRequestId == null) {
            purchaseResult = null
            purchaseResponseRequestId = PurchasingService.purchase(sku)
        }
        while (purchaseResponseRequestId != null) {
            delay(30)
        }

        // Reached with a null result when onDestroy cleared the id, or when the callback arrived
        // while shouldCancel was set.
        return purchaseResult ?: PurchaseFailed(
            PurchaseResponseCodes.TIMED_OUT,
            storeName,
            "PurchaseResult was null..."
        )
    }

    /**
     * orderId holds the Amazon receiptId, which is what notifyFulfillment expects. FULFILLED
     * grants the item and UNAVAILABLE reports that it could not be delivered.
     */
    override suspend fun fulfillPurchase(purchaseData: PurchaseData, success: Boolean) {
        if (success) {
            PurchasingService.notifyFulfillment(
                purchaseData.orderId,
                FulfillmentResult.FULFILLED
            )
        } else if (!success) {
            PurchasingService.notifyFulfillment(
                purchaseData.orderId,
                FulfillmentResult.UNAVAILABLE
            )
        }
    }

    /**
     * Always reports enabled, with no check of the store or user state.
     */
    override fun isIapEnabled(): Boolean {
        return true
    }


    /**
     * The response status is not examined, only its productData map. The request id is cleared on
     * every path, so the chunk loop in getProductInfo moves on even when the data was dropped.
     */
    override fun onProductDataResponse(response: ProductDataResponse) {
        if (!shouldCancel && isQueryingSKUs) {
            productData = if (productData != null) {
                logDebug(TAG, "Adding stuff to Product Data")
                // plus builds a new list, so a list handed out earlier is not changed.
                productData?.plus(
                    response.productData.values.map {
                        IAPProductInfo(
                            sku = it.sku,
                            description = it.description,
                            price = parseAmazonPrice(userData?.market ?: "", it.price),
                            name = it.title,
                            imageUrl = it.smallIconUrl
                        )
                    }
                )
            } else {
                logDebug(TAG, "Assining values to empty Product Data")
                response.productData.values.map {
                    IAPProductInfo(
                        sku = it.sku,
                        description = it.description,
                        price = parseAmazonPrice(userData?.market ?: "", it.price),
                        name = it.title,
                        imageUrl = it.smallIconUrl
                    )
                }
            }
        }

        productDataRequestId = null
    }

    /**
     * A result is recorded only while a purchase is pending. Clearing the id afterwards releases
     * requestPurchase's loop even when nothing was recorded.
     */
    override fun onPurchaseResponse(response: PurchaseResponse) {
        if (!shouldCancel && purchaseResponseRequestId != null) {
            val result = when (response.requestStatus) {
                PurchaseResponse.RequestStatus.SUCCESSFUL -> {
                    // purchaseToken stays empty because the receipt id is carried in orderId and
                    // in the AmazonPayload.
                    PurchaseSuccess(
                        responseCode = PurchaseResponseCodes.SUCCESS,
                        storeName = storeName,
                        result = PurchaseData(
                            orderId = response.receipt.receiptId,
                            sku = response.receipt.sku,
                            purchaseTime = response.receipt.purchaseDate.time,
                            purchaseToken = "",
                            purchaseState = receiptState(response.receipt),
                            productId = response.receipt.sku,
                            developerPayload = devPayload,
                            originalJson = response.receipt.toJSON().toString(2),
                            payload = AmazonPayload(
                                userId = userData?.userId ?: "",
                                receiptId = response.receipt.receiptId,
                                isSandbox = PurchasingService.IS_SANDBOX_MODE
                            ),
                            isRestored = false
                        )
                    )
                }
                PurchaseResponse.RequestStatus.ALREADY_PURCHASED -> {
                    // Built the same way as the success case, differing only in the ALREADY_OWNED
                    // code, so the caller still gets the receipt.
                    PurchaseSuccess(
                        responseCode = PurchaseResponseCodes.ALREADY_OWNED,
                        storeName = storeName,
                        result = PurchaseData(
                            orderId = response.receipt.receiptId,
                            sku = response.receipt.sku,
                            purchaseTime = response.receipt.purchaseDate.time,
                            purchaseToken = "",
                            purchaseState = receiptState(response.receipt),
                            productId = response.receipt.sku,
                            developerPayload = devPayload,
                            originalJson = response.receipt.toJSON().toString(2),
                            payload = AmazonPayload(
                                userId = userData?.userId ?: "",
                                receiptId = response.receipt.receiptId,
                                isSandbox = PurchasingService.IS_SANDBOX_MODE
                            ),
                            isRestored = false
                        )
                    )
                }
                PurchaseResponse.RequestStatus.FAILED -> {
                    PurchaseFailed(
                        responseCode = PurchaseResponseCodes.FAILED,
                        storeName = storeName,
                        errorString = "Failed"
                    )
                }
                // NOT_SUPPORTED and INVALID_SKU both map to INVALID_PURCHASE and are told apart
                // only by errorString.
                PurchaseResponse.RequestStatus.NOT_SUPPORTED -> {
                    PurchaseFailed(
                        responseCode = PurchaseResponseCodes.INVALID_PURCHASE,
                        storeName = storeName,
                        errorString = "Not Supported"
                    )
                }
                PurchaseResponse.RequestStatus.INVALID_SKU -> {
                    PurchaseFailed(
                        responseCode = PurchaseResponseCodes.INVALID_PURCHASE,
                        storeName = storeName,
                        errorString = "Invalid Purchase"
                    )
                }
                else -> {
                    PurchaseFailed(
                        responseCode = PurchaseResponseCodes.FAILED,
                        storeName = storeName,
                        errorString = "Unknown reason"
                    )
                }
            }

            purchaseResult = result
        }
        purchaseResponseRequestId = null
    }

    /**
     * Responses are ignored unless a request is pending. That request may come from
     * getPurchaseUpdates or from onResume.
     */
    override fun onPurchaseUpdatesResponse(response: PurchaseUpdatesResponse) {
        if (shouldCancel || purchaseUpdateRequestId == null) {
            return
        }

        when (response.requestStatus) {
            PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL -> {
                // Cancelled receipts are filtered out first, so receiptState yields PURCHASED for
                // every entry here. isRestored marks these as restored purchases rather than new
                // ones.
                purchaseUpdates.addAll(response.receipts.filter { !it.isCanceled }.map {
                    PurchaseData(
                        orderId = it.receiptId,
                        sku = it.sku,
                        purchaseTime = it.purchaseDate.time,
                        purchaseState = receiptState(it),
                        productId = it.sku,
                        purchaseToken = "",
                        developerPayload = "",
                        originalJson = it.toJSON().toString(2),
                        payload = AmazonPayload(
                            userId = userData?.userId ?: "",
                            receiptId = it.receiptId,
                            isSandbox = PurchasingService.IS_SANDBOX_MODE
                        ),
                        isRestored = true
                    )
                })
                if (response.hasMore()) {
                    // A fresh id for the next page keeps getPurchaseUpdates waiting. Any
                    // non-successful status ends the wait with the pages collected so far.
                    purchaseUpdateRequestId = PurchasingService.getPurchaseUpdates(false)
                } else {
                    purchaseUpdateRequestId = null
                }
            }
            else -> {
                purchaseUpdateRequestId = null
            }
        }
    }

    override fun onUserDataResponse(response: UserDataResponse) {
        logDebug(TAG , "onUserDataResponse($response)")
        // userdataRequestId is never cleared here. onResume still avoids a second request because
        // userData is then non-null.
        if (shouldCancel || userdataRequestId == null) {
            return
        }
        logDebug(TAG, "onUserDataResponse() -> market: ${response.userData.marketplace}, id: ${response.userData.userId}")
        userData = UserData(
            market = response.userData.marketplace,
            userId = response.userData.userId
        )
        // Runs the callback stored by initialize, now with the marketplace known.
        onIapChanged()
    }

    private fun receiptState(p: Receipt): PurchaseState {
        return if (p.isCanceled) PurchaseState.CANCELED else PurchaseState.PURCHASED
    }

    /**
     * Called by storeBus for each posted LifeCycleEvent once init has registered this instance.
     */
    @Subscribe
    fun onLifecycleEvent(event: LifeCycleEvent) {
        when (event.state) {
            LifeCycleState.ON_CREATE -> {
                onCreate()
            }
            LifeCycleState.ON_RESUME -> {
                onResume()
            }
            LifeCycleState.ON_PAUSE -> {
                onPause()
            }
            LifeCycleState.ON_DESTROY -> {
                onDestroy()
            }
            else -> {
                // nop
            }
        }
    }

    private fun onCreate() {
        logDebug(TAG, "onCreate()")
        // Lets callbacks be accepted again after an earlier onDestroy.
        shouldCancel = false
    }

    private fun onPause() {
        logDebug(TAG, "onPause()")
    }

    private fun onResume() {
        logDebug(TAG, "onResume()")

        // User data is requested only when none is cached and none is pending.
        if (userData == null && userdataRequestId == null) {
            userdataRequestId = PurchasingService.getUserData()
        }

        // The updates gathered here fill purchaseUpdates, and a later getPurchaseUpdates call
        // joins this request.
        if (purchaseUpdateRequestId == null) {
            purchaseUpdateRequestId = PurchasingService.getPurchaseUpdates(false)
        }
    }

    /**
     * Nulling the ids releases every polling loop. requestPurchase then returns the TIMED_OUT
     * failure, and getPurchaseUpdates returns the fresh empty list.
     */
    private fun onDestroy() {
        logDebug(TAG, "onDestroy()")
        shouldCancel = true
        productData = null
        purchaseUpdates = mutableListOf()
        purchaseResult = null
        userdataRequestId = null
        purchaseUpdateRequestId = null
        productDataRequestId = null
        purchaseResponseRequestId = null
        if (scope.coroutineContext.isActive) {
            // Cancels coroutines started in scope, such as a pending init launch, but leaves the
            // scope active.
            scope.coroutineContext.cancelChildren()
        }
    }
}
