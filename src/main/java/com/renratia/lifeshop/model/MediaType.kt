/*
 * The two kinds of media image, thumbnail and screenshot.
 */
package com.renratia.lifeshop.model

enum class MediaType {
    thumbnail,
    screenshot
}
