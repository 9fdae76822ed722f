// Stand-in for the Samsung In-App Purchase SDK (not served by any package registry): the helper that
// talks to the store. It answers "unpaid" in every operation mode: a payment always fails, nothing
// is owned, and product details come back for the ids asked with a plain price. Listeners are called
// before each call returns.
package com.samsung.android.sdk.iap.lib.helper;

import android.content.Context;

import com.samsung.android.sdk.iap.lib.listener.OnConsumePurchasedItemsListener;
import com.samsung.android.sdk.iap.lib.listener.OnGetOwnedListListener;
import com.samsung.android.sdk.iap.lib.listener.OnGetProductsDetailsListener;
import com.samsung.android.sdk.iap.lib.listener.OnPaymentListener;
import com.samsung.android.sdk.iap.lib.vo.ErrorVo;
import com.samsung.android.sdk.iap.lib.vo.OwnedProductVo;
import com.samsung.android.sdk.iap.lib.vo.ProductVo;

import java.util.ArrayList;

public class IapHelper {
    private static IapHelper instance;

    private HelperDefine.OperationMode operationMode = HelperDefine.OperationMode.OPERATION_MODE_PRODUCTION;

    public static synchronized IapHelper getInstance(Context context) {
        if (instance == null) {
            instance = new IapHelper();
        }
        return instance;
    }

    /** Kept, but the answers do not depend on it. */
    public void setOperationMode(HelperDefine.OperationMode mode) {
        operationMode = mode;
    }

    /** itemIds: comma separated product ids. */
    public void getProductsDetails(String itemIds, OnGetProductsDetailsListener listener) {
        ArrayList<ProductVo> products = new ArrayList<>();
        for (String itemId : itemIds.split(",")) {
            if (!itemId.trim().isEmpty()) {
                products.add(new ProductVo(itemId.trim(), itemId.trim(), "", 0.99, "USD", "$0.99", ""));
            }
        }
        listener.onGetProducts(new ErrorVo(HelperDefine.IAP_ERROR_NONE, ""), products);
    }

    public void getOwnedList(OnGetOwnedListListener listener) {
        listener.onGetOwnedProducts(new ErrorVo(HelperDefine.IAP_ERROR_NONE, ""), new ArrayList<OwnedProductVo>());
    }

    public void startPayment(String itemId, OnPaymentListener listener) {
        listener.onPayment(new ErrorVo(HelperDefine.IAP_ERROR_COMMON,
                "Payment of " + itemId + " failed: the stand-in store takes no payment (" + operationMode + ")"));
    }

    /** purchaseIds: comma separated purchase ids. Nothing is owned, so there is nothing to consume. */
    public void consumePurchasedItems(String purchaseIds, OnConsumePurchasedItemsListener listener) {
        listener.onConsumePurchasedItems(new ErrorVo(HelperDefine.IAP_ERROR_COMMON, "Not owned: " + purchaseIds));
    }
}
