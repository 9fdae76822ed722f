// Stand-in for the Samsung In-App Purchase SDK (not served by any package registry): the answer to IapHelper.consumePurchasedItems.
package com.samsung.android.sdk.iap.lib.listener;

import com.samsung.android.sdk.iap.lib.vo.ErrorVo;

public interface OnConsumePurchasedItemsListener {
    void onConsumePurchasedItems(ErrorVo error);
}
