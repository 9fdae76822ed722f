package com.renratia.events

import android.content.Intent

/**
 * EventBus events shared with the host app.
 */
object Events {

    /**
     * An activity result received by the host activity, posted to the bridges waiting for it.
     */
    class OnActivityResultEvent(val requestCode: Int, val resultCode: Int, val data: Intent?)
}
