// Stand-in for the Samsung In-App Purchase SDK (not served by any package registry): the answer to IapHelper.getProductsDetails.
package com.samsung.android.sdk.iap.lib.listener;

import com.samsung.android.sdk.iap.lib.vo.ErrorVo;
import com.samsung.android.sdk.iap.lib.vo.ProductVo;

import java.util.List;

public interface OnGetProductsDetailsListener {
    void onGetProducts(ErrorVo error, List<ProductVo> products);
}
