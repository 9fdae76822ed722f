/*
 * Outcomes of a store purchase request: paid with its receipt, failed with an error string, or
 * pending; each one carries the name of the store.
 */
package com.renratia.lifeshop.iap

sealed class PurchaseResult

class PurchaseSuccess(
    responseCode: PurchaseResponseCodes,
    val storeName: String,
    result: PurchaseData
) : PurchaseResult() {
    val response = responseCode
    val receipt = result
}

class PurchaseFailed(
    responseCode: PurchaseResponseCodes,
    val storeName: String,
    val errorString: String
) : PurchaseResult() {
    /**
     * errorCode holds the constructor's responseCode.
     */
    val errorCode = responseCode
}

/**
 * The store took the order but has not been paid yet.
 */
class PurchasePending(
    val responseCode: PurchaseResponseCodes,
    val storeName: String,
    val result: PurchaseData
) : PurchaseResult()
