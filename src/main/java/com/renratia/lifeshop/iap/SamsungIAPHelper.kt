/*
 * Adapts Samsung IAP SDK data to the app's own purchase and product types, and checks whether the
 * default home launcher is the Kids Home package. Each list conversion maps value objects one to
 * one. Samsung date strings become epoch milliseconds through getTimestamp with
 * SAMSUNG_IAP_DATE_FORMAT. The object holds no mutable state, so its methods can be called in any
 * order.
 */
package com.renratia.lifeshop.iap

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo

import com.samsung.android.sdk.iap.lib.vo.OwnedProductVo
import com.samsung.android.sdk.iap.lib.vo.ProductVo
import com.renratia.lifeshop.model.SamsungPayload

import java.text.SimpleDateFormat

object SamsungIAPHelper {
    const val SAMSUNG_KIDS_PIN_REQUEST_CODE = 999
    const val SAMSUNG_IAP_ERROR_CANCELLED = 1
    const val SAMSUNG_IAP_DELAY_LONG = 500L
    const val SAMSUNG_IAP_DELAY_SHORT = 250L
    const val SAMSUNG_IAP_DATE_FORMAT = "yyyy.MM.dd HH:mm:ss"
    const val PKG_KIDS_HOME = "com.sec.android.app.kidshome"

    /**
     * Passes on whatever getCurrentDefaultLauncher throws when no home activity resolves;
     * otherwise true only when the package name matches exactly.
     */
    fun isKidsHome(context: Context): Boolean {
        return PKG_KIDS_HOME.equals(getCurrentDefaultLauncher(context).activityInfo.packageName)
    }

    private fun getCurrentDefaultLauncher(context: Context): ResolveInfo {
        val intent = Intent(Intent.ACTION_MAIN)
        intent.addCategory(Intent.CATEGORY_HOME)
        // MATCH_DEFAULT_ONLY limits resolution to the activity that would handle the home intent
        // by default. A null result becomes an exception instead of a null return.
        return context.packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)
            ?: throw Exception("Failed to resolve Samsung IAP Activity")
    }

    fun getSamsungKidsPinIntent(): Intent {
        return Intent("com.sec.kidsplat.parentalcontrol.intent.action.PIN").apply {
            putExtra(
                "pin_orientation",
                ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            )
        }
    }

    fun ownedProductVoListToPurchaseDataList(
        packageName: String,
        ownedProductVoList: List<OwnedProductVo>
    ): List<PurchaseData> {
        return ownedProductVoList.map { ownedProductVo ->
            ownedProductVoToPurchaseData(packageName, ownedProductVo)
        }
    }

    private fun ownedProductVoToPurchaseData(
        packageName: String,
        ownedProduct: OwnedProductVo
    ): PurchaseData {
        // An empty purchaseId gives the state UNKNOWN; the same purchaseId also fills orderId and
        // the payload.
        val purchaseState = if (ownedProduct.purchaseId.isNotEmpty()) {
            PurchaseState.PURCHASED
        } else {
            PurchaseState.UNKNOWN
        }
        return PurchaseData(
            orderId = ownedProduct.purchaseId,
            productId = ownedProduct.itemId,
            purchaseTime = getTimestamp(
                ownedProduct.purchaseDate,
                SAMSUNG_IAP_DATE_FORMAT
            ),
            purchaseToken = "Purchase token",
            purchaseState = purchaseState,
            packageName = packageName,
            signature = "",
            originalJson = ownedProduct.jsonString,
            payload = SamsungPayload(ownedProduct.purchaseId),
            isConsumable = true
        )
    }

    fun productVoListToIAPProductInfoList(
        productVoList: List<ProductVo>
    ): List<IAPProductInfo> {
        return productVoList.map { productVoToIAPProductInfo(it) }
    }

    private fun productVoToIAPProductInfo(productVo: ProductVo): IAPProductInfo {
        return IAPProductInfo(
            sku = productVo.itemId,
            description = productVo.itemDesc,
            price = Price(
                priceAmount = productVo.itemPrice.toDouble().toLong(),
                priceCurrencyCode = productVo.currencyCode,
                priceFormatted = productVo.itemPriceString
            ),
            name = productVo.itemName,
            imageUrl = productVo.itemImageUrl
        )
    }

    fun getTimestamp(date: String, format: String): Long {
        // Uses the default locale and time zone, so the same string gives different epoch values
        // on devices in different zones. A string that does not match the format makes parse throw
        // ParseException.
        val simpleDateFormat = SimpleDateFormat(format)
        return simpleDateFormat.parse(date).time
    }

    fun getCommaSeparatedListFromList(skus: List<String>): String {
        // The default separator is a comma plus a space, so listOf("a", "b") gives "a, b".
        return skus.joinToString()
    }
}
