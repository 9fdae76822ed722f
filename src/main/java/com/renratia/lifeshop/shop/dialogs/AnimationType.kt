/*
 * Names the animation a dialog can use: none, a fade, or sliding up.
 */
package com.renratia.lifeshop.shop.dialogs

enum class AnimationType {
    NONE,
    FADE,
    SLIDE_UP
}
