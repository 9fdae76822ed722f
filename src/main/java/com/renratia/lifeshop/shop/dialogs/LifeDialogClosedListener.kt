/*
 * Told by LifeDialog each time it is hidden.
 */
package com.renratia.lifeshop.shop.dialogs

interface LifeDialogClosedListener {
    fun onLifeDialogClosed()
}
