package com.renratia.lifeshop.utils

/**
 * Holds a view's position and size. empty() sets all four to -1.
 */
data class ViewTransitionParam(val x: Int, val y: Int, val w: Int, val h: Int) {
    companion object {
        fun empty() = ViewTransitionParam(-1, -1, -1, -1)
    }
}
