package com.renratia.lifeshop

import android.content.Context

import com.renratia.lifeshop.extensions.preloadImage
import com.renratia.lifeshop.iap.getIAPManager
import com.renratia.lifeshop.unity.TocaLifeShopNativeBridge
import com.renratia.lifeshop.unity.initializeShop
import com.renratia.lifeshop.utils.logDebug
import com.renratia.lifeshop.utils.logWarning

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async

/**
 * The load behind ShopActivity's loading screen. A locked version shows the update dialog and a
 * failed version check its error dialog; otherwise the shop bridge loads the content, and the shop
 * starts once there is something to show and the first map images are in. Nothing to show gives
 * the store-unavailable dialog, any failure of the load the generic error dialog.
 */
suspend fun loadShop(activity: ShopActivity, shopDidLoad: Ref.BooleanRef) {
    when (activity.checkVersion()) {
        VersionResponse.WRONG_VERSION -> {
            activity.showUpdateAppDialog()
            return
        }
        VersionResponse.NETWORK_ERROR -> {
            activity.showNetworkErrorDialog()
            return
        }
        VersionResponse.UNKNOWN_ERROR -> {
            activity.showGenericErrorDialog()
            return
        }
        VersionResponse.CORRECT_VERSION -> logDebug(ShopActivity.TAG, "loadShop() -> Version is ok, will load the shop")
    }

    try {
        // initializeShop only clears the flag when a refresh fails, so the load starts as a success.
        shopDidLoad.element = true
        TocaLifeShopNativeBridge.getInstance(activity.application).initializeShop(shopDidLoad, getIAPManager(activity.application))

        if (!activity.hasItemsToDisplay(activity.viewModel.getShopContent().packs)) {
            activity.showStoreUnavailableDialog()
            return
        }
        activity.preloadMapImages(activity.viewModel.getMapModel())
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        logWarning(ShopActivity.TAG, "loadShop() -> Failed to load the shop: $e")
        activity.showGenericErrorDialog()
        return
    }
    activity.startShop()
}

/**
 * One Glide preload per URL, started in this scope. The application context keeps the loads
 * independent of the activity's lifecycle, which would pause them while it is stopped.
 */
fun CoroutineScope.preloadMapImagesAsync(context: Context, urls: List<String>): List<Deferred<Unit>> =
    urls.map { url -> async { preloadImage(url, context.applicationContext) } }
