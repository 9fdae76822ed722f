/*
 * Codes carried by purchase results; ALREADY_OWNED appears in both success and failure.
 */
package com.renratia.lifeshop.iap

enum class PurchaseResponseCodes {
    SUCCESS,
    FAILED,
    CANCEL,
    ALREADY_OWNED,
    TIMED_OUT,
    NOT_READY,
    INVALID_PURCHASE,
    INVALID_SIGNATURE,
    NOT_IMPLEMENTED
}
