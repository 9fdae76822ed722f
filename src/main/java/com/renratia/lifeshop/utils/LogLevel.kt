/*
 * Two log levels, debug and warn, as plain enum constants.
 */
package com.renratia.lifeshop.utils

enum class LogLevel {
    debug,
    warn
}
