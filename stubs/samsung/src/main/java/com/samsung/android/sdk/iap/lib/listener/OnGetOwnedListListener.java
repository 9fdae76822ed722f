// Stand-in for the Samsung In-App Purchase SDK (not served by any package registry): the answer to IapHelper.getOwnedList.
package com.samsung.android.sdk.iap.lib.listener;

import com.samsung.android.sdk.iap.lib.vo.ErrorVo;
import com.samsung.android.sdk.iap.lib.vo.OwnedProductVo;

import java.util.List;

public interface OnGetOwnedListListener {
    void onGetOwnedProducts(ErrorVo error, List<OwnedProductVo> ownedProducts);
}
