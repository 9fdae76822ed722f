package com.renratia.lifeshop.events

/**
 * The name of each constant is what the purchase error analytics event reports.
 */
enum class AnalyticsPurchaseErrors {
    AlreadyPurchased,
    Unknown,
    ProductUnavailable,
    SignatureInvalid,
    PurchasingUnavailable,
    UserCancelled,
    NotServerValidated
}
