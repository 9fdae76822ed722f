/*
 * Wraps android.util.Log behind the mutable loglevel: info is skipped only at warn, debug output
 * is dropped, and warnings and errors always log.
 */
package com.renratia.lifeshop.utils

import android.util.Log

var loglevel = LogLevel.debug

fun logInfo(tag: String,msg: String) {
    if (loglevel != LogLevel.warn) Log.i(tag,msg)
}

fun logDebug(tag: String,msg: String) {
    // Debug output is not written.
}

fun logWarning(tag: String,msg: String) {
    Log.w(tag,msg)
}

fun logError(tag: String,msg: String,ex: Throwable? = null) {
    if (ex == null) Log.e(tag,msg) else Log.e(tag, msg,ex)
}
