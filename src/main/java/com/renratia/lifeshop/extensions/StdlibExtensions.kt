package com.renratia.lifeshop.extensions

import com.renratia.lifeshop.utils.logDebug

import java.text.NumberFormat
import java.util.Locale

/**
 * Parse this string as a number with a given locale, this will use any number formats
 * which can result in having to convert some , to . or vice versa.
 */
fun String.toDouble(locale : Locale) : Double {
    try {
        return NumberFormat.getInstance(locale).parse(this).toDouble()
    } catch (e : Exception) {
        logDebug(
            "wtf", "Failed to parse $this for locale country: ${locale.country}, lang: ${locale.language}")
    }

    // Falls back to the device locale, then the plain dot-decimal parser, and finally 0.0 when
    // nothing parses.
    try {
        return NumberFormat.getInstance(Locale.getDefault()).parse(this).toDouble()
    } catch (e : Exception) {
        try {
            // The no-argument call resolves to the standard library parser, not to this extension.
            return this.toDouble()
        } catch (e : NumberFormatException) {
            return 0.0
        }
    }
}
