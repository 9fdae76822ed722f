// Stand-in for the Samsung In-App Purchase SDK (not served by any package registry): a product's
// details as the store lists them.
package com.samsung.android.sdk.iap.lib.vo;

public class ProductVo {
    private final String itemId;
    private final String itemName;
    private final String itemDesc;
    private final double itemPrice;
    private final String currencyCode;
    private final String itemPriceString;
    private final String itemImageUrl;

    /**
     * Built here from separate values, whereas the Samsung SDK's ProductVo is built from the
     * store's JSON string.
     */
    public ProductVo(String itemId, String itemName, String itemDesc, double itemPrice, String currencyCode,
                     String itemPriceString, String itemImageUrl) {
        this.itemId = itemId;
        this.itemName = itemName;
        this.itemDesc = itemDesc;
        this.itemPrice = itemPrice;
        this.currencyCode = currencyCode;
        this.itemPriceString = itemPriceString;
        this.itemImageUrl = itemImageUrl;
    }

    public String getItemId() {
        return itemId;
    }

    public String getItemName() {
        return itemName;
    }

    public String getItemDesc() {
        return itemDesc;
    }

    public double getItemPrice() {
        return itemPrice;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public String getItemPriceString() {
        return itemPriceString;
    }

    public String getItemImageUrl() {
        return itemImageUrl;
    }
}
