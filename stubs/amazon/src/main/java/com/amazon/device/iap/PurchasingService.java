// Stand-in for the Amazon Appstore SDK (not served by any package registry): the purchasing entry
// point. It answers "unpaid": a purchase always FAILS and there are no purchase updates; product
// data comes back for the skus asked with a plain price. Like the store, it answers later, on the
// main thread, to the registered listener.
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public final class PurchasingService {
    /** No real store is behind this stand-in. */
    public static final boolean IS_SANDBOX_MODE = true;

    private static PurchasingListener listener;

    public static void registerListener(Context context, PurchasingListener purchasingListener) {
        listener = purchasingListener;
    }

    public static RequestId getUserData() {
        post(() -> listener.onUserDataResponse(new UserDataResponse(new UserData("unpaid-user", "US"))));
        return new RequestId();
    }

    public static RequestId getPurchaseUpdates(boolean reset) {
        post(() -> listener.onPurchaseUpdatesResponse(
                new PurchaseUpdatesResponse(PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, new ArrayList<Receipt>())));
        return new RequestId();
    }

    public static RequestId getProductData(Set<String> skus) {
        Map<String, Product> products = new HashMap<>();
        for (String sku : skus) {
            products.put(sku, new Product(sku, sku, "", "$0.99", ""));
        }
        post(() -> listener.onProductDataResponse(new ProductDataResponse(products)));
        return new RequestId();
    }

    public static RequestId purchase(String sku) {
        post(() -> listener.onPurchaseResponse(new PurchaseResponse(PurchaseResponse.RequestStatus.FAILED, null)));
        return new RequestId();
    }

    /** Nothing was bought, so there is nothing to fulfil. */
    public static void notifyFulfillment(String receiptId, FulfillmentResult result) {
    }

    private static void post(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) {
                answer.run();
            }
        });
    }
}
