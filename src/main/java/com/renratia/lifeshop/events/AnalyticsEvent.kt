/*
 * Holds one analytics event as a name plus an optional property map, with the known event name
 * strings kept as read-only constants in the companion object.
 */
package com.renratia.lifeshop.events

/**
 * Because props defaults to null, an event built from a name alone carries no properties; as a
 * data class, events with equal name and props compare equal.
 */
data class AnalyticsEvent(val eventName: String, val props: Map<String, Any>? = null) {

    companion object {
        val STORE_ENTRY = "[Life World] Store Entry"
        val STORE_IMPRESSION = "[Life World] Store Impression"
        val STORE_CLICK = "[Life World] Store Click"
        val STORE_DETAIL_IMPRESSION = "[Life World] Store Description Impression"
        val STORE_DETAIL_CLICK = "[Life World] Store Description Click"
        val STORE_OUTBOUND_LINK = "[Life World] Outbound Link"
        val STORE_CONTENT_UNLOCK = "[Life World] Store Content Unlock"
        val STORE_CONTENT_PENDING = "[Life World] Store Content Pending"
        val STORE_CLOSE = "[Life World] Store Close "

        val STORE_PURCHASE_ERROR = "[Life World] Purchase Error"
        val WISHLIST_HEART_LIKE = "TLW Wishlist Heart Like"
        val WISHLIST_HEART_UNLIKE = "TLW Wishlist Heart Unlike"
    }

}
