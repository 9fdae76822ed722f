// Stand-in for the Amazon Appstore SDK (not served by any package registry): the products asked
// for, by sku.
package com.amazon.device.iap.model;

import java.util.Map;

public final class ProductDataResponse {
    private final Map<String, Product> productData;

    public ProductDataResponse(Map<String, Product> productData) {
        this.productData = productData;
    }

    public Map<String, Product> getProductData() {
        return productData;
    }
}
