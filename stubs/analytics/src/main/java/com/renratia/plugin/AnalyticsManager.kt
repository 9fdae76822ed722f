// Stand-in for the game's analytics service (part of the host game, not served by any registry):
// every tracked event is written to the log.
package com.renratia.plugin

import com.renratia.Logging

object AnalyticsManager {
    private const val TAG = "AnalyticsManager"

    fun trackEvent(eventName: String) {
        Logging.log(TAG, "trackEvent($eventName)")
    }

    fun trackEventWithProperties(eventName: String, propsJson: String) {
        Logging.log(TAG, "trackEvent($eventName, $propsJson)")
    }
}
