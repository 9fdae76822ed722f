// Stand-in for the Samsung In-App Purchase SDK (not served by any package registry): a product the
// user owns. purchaseDate reads "yyyy.MM.dd HH:mm:ss".
package com.samsung.android.sdk.iap.lib.vo;

public class OwnedProductVo {
    private final String itemId;
    private final String purchaseId;
    private final String purchaseDate;
    private final String jsonString;

    public OwnedProductVo(String itemId, String purchaseId, String purchaseDate, String jsonString) {
        this.itemId = itemId;
        this.purchaseId = purchaseId;
        this.purchaseDate = purchaseDate;
        this.jsonString = jsonString;
    }

    public String getItemId() {
        return itemId;
    }

    public String getPurchaseId() {
        return purchaseId;
    }

    public String getPurchaseDate() {
        return purchaseDate;
    }

    public String getJsonString() {
        return jsonString;
    }
}
