package com.renratia.lifeshop

/**
 * Lets the screen on top take the back key; ShopActivity.onKeyUp consumes the key when this
 * returns true.
 */
interface BackButtonListener {
    fun onBackButtonPressed(): Boolean
}
