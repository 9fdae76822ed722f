/*
 * Simulates a store purchase backend for Android that returns fake product prices, an empty list
 * of purchase updates and failed purchases after a random 10 to 800 ms wait. Each suspend request
 * sets its own AtomicBoolean, starts a background coroutine that fills a result field and then
 * clears the flag, and waits in waitForIt until the flag is clear. The lifecycle handler listens
 * for events on storeBus once init has registered the instance. On ON_DESTROY it clears every flag
 * and unregisters the instance.
 */
package com.renratia.lifeshop.iap

import android.app.Activity
import android.app.Application
import android.content.Context
import com.renratia.lifeshop.events.LifeCycleEvent
import com.renratia.lifeshop.events.LifeCycleState
import com.renratia.lifeshop.events.storeBus
import com.renratia.lifeshop.utils.logDebug
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import org.greenrobot.eventbus.Subscribe

/**
 * Mock IAP manager.
 * All data in here is faked.
 */
class MockIAPManager(app: Application) : IAPProductManager {
    override fun isIapEnabled(): Boolean {
        TODO("isIapEnabled is not yet implemented")
    }


    override val storeName = "Mock"

    // Mock data never changes, so the callback runs once.
    override fun initialize(callback: () -> Unit) = callback()

    companion object {

        @Volatile
        private var INSTANCE: MockIAPManager? = null

        private val TAG = MockIAPManager::class.java.simpleName

        // Milliseconds that waitForIt allows before it gives up on a flag.
        private var TIMEOUT: Int = 3000

        // Double-checked locking, so only the first caller builds the instance and runs init,
        // which registers it on storeBus. Later calls return that same instance, and their app
        // argument is not used.
        fun getInstance(app: Application): MockIAPManager = INSTANCE ?: synchronized(this) {
            INSTANCE ?: MockIAPManager(app).also {
                it.init(app)
                INSTANCE = it
            }
        }
    }

    private var initialized = false
    private var purchaseUpdates: List<PurchaseData>? = null
    private var productData: List<IAPProductInfo>? = null
    private var purchaseResult: PurchaseResult? = null
    private var purchaseRequestSku: String? = null

    /**
     * Each flag is true while a background fill for that request is pending. Callers of that
     * request poll the flag until it goes false.
     */
    private var isGettingProductInfo = AtomicBoolean(false)
    private var isRequestingPurchaseUpdates = AtomicBoolean(false)
    private var isRequestingPurchase = AtomicBoolean(false)

    private fun init(context: Context) {
        if (initialized) {
            return
        }

        initialized = true

        logDebug(TAG, "Initializing MockIAPManager")

        // dont do anything here! Things may be faked in every getXxxxx-method

        // subscribe to lifecycle events
        storeBus.register(this)
    }


    /**
     * Get all "unfulfilled" purchases
     */
    override suspend fun getPurchaseUpdates(): List<PurchaseData> {
        // getAndSet(true) returns false only to the caller that raised the flag, so one fill
        // starts per round. Callers arriving during that round just wait on the same flag.
        if (isRequestingPurchaseUpdates.getAndSet(true)) { /* swallow */
        } else {
            delayAndPostPurchaseUpdate()
        }

        waitForIt(isRequestingPurchaseUpdates)

        // Empty if the wait timed out before the fill assigned the field.
        return purchaseUpdates ?: emptyList()
    }

    override suspend fun getProductInfo(skus: List<String>): List<IAPProductInfo> {
        logDebug(TAG, "getProductInfo($skus)")

        // Once set, the cached list is returned for any skus argument, even if it differs from the
        // list that built it.
        if (productData != null) {
            logDebug(TAG, "getProductInfo() -> productData exists, returning cached data.")
            return productData!!
        }

        if (!isGettingProductInfo.getAndSet(true)) {
            logDebug(TAG, "getProductInfo() -> will wait for productData to spring to life")
            delayAndPostProductInfo(skus)
        }

        waitForIt(isGettingProductInfo)

        return productData ?: emptyList()
    }

    override suspend fun requestPurchase(sku: String, activity: Activity?): PurchaseResult {
        if (isRequestingPurchase.getAndSet(true)) { /* swallow*/
        } else {
            delayAndPostPurchaseResult()
        }

        waitForIt(isRequestingPurchase)

        // TIMED_OUT is returned only while purchaseResult is still null. After any fill has
        // completed, a timed-out wait returns the earlier FAILED result.
        return purchaseResult
            ?: PurchaseFailed(
                PurchaseResponseCodes.TIMED_OUT,
                storeName,
                "Purchase timed out"
            )
    }

    /**
     * Only logs the call, with no state change.
     */
    override suspend fun fulfillPurchase(purchaseData: PurchaseData, success: Boolean) {
        logDebug(TAG, "fulfillPurchase($purchaseData, $success)")
    }

    /**
     * - Run in background using GlobalScope
     * - Wait a random duration between 10-800ms
     * - Overwrite the purchaseUpdates field with an empty list
     */
    private fun delayAndPostPurchaseUpdate() {
        GlobalScope.async {
            val delta = (10..800).random().toLong()
            delay(delta)
            purchaseUpdates = emptyList()
            isRequestingPurchaseUpdates.set(false)
        }
    }

    /**
     * - Run in background using GlobalScope
     * - Wait a random duration between 10-800ms
     * - Create a product with a random price for each sku
     * - OverWrite the productData field
     */
    private fun delayAndPostProductInfo(skus: List<String>) {
        GlobalScope.async {
            logDebug(TAG, "delayAndPostProductInfo() -> will delay....")
            val delta = (10..800).random().toLong()
            delay(delta)

            logDebug(TAG, "delayAndPostProductInfo() -> done waiting, will map some $skus")

            // The price multiplier is drawn once per fill, so every sku shares one price. For
            // example, drawing 12 gives 1_000_000 * 12 = 12_000_000 for each sku.
            val prefix = (9..39).random().toFloat()

            productData = skus.map {
                IAPProductInfo(
                    sku = it,
                    name = "",
                    price = Price(
                        (1_000_000 * prefix).toLong(),
                        "kr",
                        ""
                    ),
                    description = ""
                )
            }

            logDebug(TAG, "delayAndPostProductInfo() -> all done, will set isGettingProductInfo to false")
            // The flag is cleared only after productData is assigned, so a waiter that sees false
            // will read the new list.
            isGettingProductInfo.set(false)
        }
    }

    /**
     * - Run in background using GlobalScope
     * - Wait a random duration between 10-800ms
     * - Create a failed transaction
     */
    private fun delayAndPostPurchaseResult() {
        GlobalScope.async {
            val delta = (10..800).random().toLong()
            delay(delta)

            purchaseResult = PurchaseFailed(
                PurchaseResponseCodes.FAILED,
                storeName,
                "Failed to purchase"
            )

            isRequestingPurchase.set(false)
        }
    }

    @Subscribe
    fun onLifecycleEvent(event: LifeCycleEvent) {
        logDebug(TAG, "onLifecycleEvent($event)")
        // Any other state is ignored apart from the log line above.
        when (event.state) {
            LifeCycleState.ON_CREATE -> onCreate()
            LifeCycleState.ON_PAUSE -> onPause()
            LifeCycleState.ON_RESUME -> onResume()
            LifeCycleState.ON_DESTROY -> {
                logDebug(TAG, "onDestroy()")
                onDestroy()
            }
            else -> {
            }
        }
    }


    private fun onCreate() {
        logDebug(TAG, "onCreate()")
    }

    private fun onPause() {
        logDebug(TAG, "onPause()")
    }

    private fun onResume() {
        logDebug(TAG, "onResume()")
    }

    /**
     * Clearing the flags lets pending waiters exit. initialized stays true and INSTANCE keeps this
     * object, so init will not register it on storeBus again.
     */
    private fun onDestroy() {
        isGettingProductInfo.set(false)
        isRequestingPurchase.set(false)
        isRequestingPurchaseUpdates.set(false)
        storeBus.unregister(this)
    }


    /**
     * Wait
     */
    suspend fun waitForIt(flag: AtomicBoolean, shouldTimeout: Boolean = true) {
        // The flag is polled every 30 ms. With shouldTimeout, once more than TIMEOUT (3000 ms) has
        // passed, the flag is forced false and the loop ends on its next check. This also releases
        // any other waiter on that flag, and it lets a new call start a fresh fill while an older
        // one may still write the field.
        val start = System.currentTimeMillis()

        while (flag.get()) {
            delay(30)

            if (shouldTimeout && System.currentTimeMillis() > start + TIMEOUT) {
                flag.set(false)
            }
        }
    }
}
