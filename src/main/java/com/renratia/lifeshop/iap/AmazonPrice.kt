package com.renratia.lifeshop.iap

import java.math.BigDecimal
import java.util.Currency
import java.util.Locale

/**
 * Turns an Amazon price string ("$0.99", "0,99 €", "¥1,000") into a Price in micros, with the
 * currency of the marketplace (none when the market is unknown). A separator followed by at most
 * two digits at the end is the decimal mark; any other separator groups thousands.
 */
fun parseAmazonPrice(market: String, price: String): Price {
    val currencyCode = try {
        Currency.getInstance(Locale("", market)).currencyCode
    } catch (error: Exception) {
        ""
    }
    val number = price.filter { it.isDigit() || it == '.' || it == ',' }
    val decimalMark = number.indexOfLast { it == '.' || it == ',' }.takeIf { it >= 0 && number.length - it <= 3 }
    val whole = number.substring(0, decimalMark ?: number.length).filter { it.isDigit() }.ifEmpty { "0" }
    val fraction = if (decimalMark == null) "0" else number.substring(decimalMark + 1).ifEmpty { "0" }
    return Price(BigDecimal("$whole.$fraction").movePointRight(6).toLong(), currencyCode, price)
}
