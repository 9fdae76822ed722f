package com.renratia.lifeshop.shop

/**
 * Called by LifeDialogManager once the dialog it shows has closed.
 */
interface LifeDialogListener {
    fun onLifeDialogClosed()
}
