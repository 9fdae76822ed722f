package com.renratia

import android.util.Log

/**
 * Log output shared by the plug-in's classes; each call goes to android.util.Log at its level.
 */
object Logging {

    fun log(tag: String, msg: String) {
        Log.i(tag, msg)
    }

    fun logWarning(tag: String, msg: String) {
        Log.w(tag, msg)
    }

    fun logError(tag: String, msg: String) {
        Log.e(tag, msg)
    }

    fun logErrorWithException(tag: String, msg: String, e: Exception) {
        Log.e(tag, msg, e)
    }
}
