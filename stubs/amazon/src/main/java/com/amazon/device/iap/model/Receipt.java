// Stand-in for the Amazon Appstore SDK (not served by any package registry): the receipt of a
// purchase.
package com.amazon.device.iap.model;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;

public final class Receipt {
    private final String receiptId;
    private final String sku;
    private final Date purchaseDate;
    private final boolean canceled;

    public Receipt(String receiptId, String sku, Date purchaseDate, boolean canceled) {
        this.receiptId = receiptId;
        this.sku = sku;
        this.purchaseDate = purchaseDate;
        this.canceled = canceled;
    }

    public String getReceiptId() {
        return receiptId;
    }

    public String getSku() {
        return sku;
    }

    public Date getPurchaseDate() {
        return purchaseDate;
    }

    /**
     * Returns the flag passed in, unlike the Amazon SDK, whose isCanceled() tells whether the
     * receipt has a cancel date.
     */
    public boolean isCanceled() {
        return canceled;
    }

    public JSONObject toJSON() {
        try {
            return new JSONObject()
                    .put("receiptId", receiptId)
                    .put("sku", sku)
                    .put("purchaseDate", purchaseDate.getTime())
                    .put("canceled", canceled);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
