package com.renratia.plugin

import com.renratia.Logging

/**
 * The game's analytics endpoint: every tracked event is written to the log.
 */
object AnalyticsManager {
    private const val TAG = "AnalyticsManager"

    fun trackEvent(eventName: String) {
        Logging.log(TAG, "trackEvent($eventName)")
    }

    fun trackEventWithProperties(eventName: String, propsJson: String) {
        Logging.log(TAG, "trackEvent($eventName, $propsJson)")
    }
}
