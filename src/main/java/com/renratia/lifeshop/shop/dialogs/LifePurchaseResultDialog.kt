/*
 * One AlertDialog is reused for each step of a purchase: present sets the message, sets whether
 * back can cancel it, and shows it again.
 */
package com.renratia.lifeshop.shop.dialogs

import android.app.Activity
import android.app.AlertDialog
import android.view.View

import com.renratia.lifeshop.R
import com.renratia.lifeshop.model.PackType

/**
 * One dialog through a purchase: the waiting message first, without a button, then the outcome
 * with a button that closes it.
 */
class LifePurchaseResultDialog(activity: Activity) : AlertDialog(activity) {

    init {
        // The button is added once here, so getButton can find it later; the empty listener leaves
        // the click to AlertDialog's default close.
        setButton(BUTTON_POSITIVE, activity.getString(R.string.shop_dialog_ok)) { _, _ -> }
    }

    fun presentLoadMessage() = present(context.getString(R.string.shop_purchase_loading), false)

    fun presentErrorMessage() = present(context.getString(R.string.shop_dialog_purchase_error), true)

    fun presentPurchasePendingMessage(name: String) = present(context.getString(R.string.shop_purchase_pending, name), true)

    fun presentSuccessMessage(type: PackType) = present(context.getString(R.string.shop_purchase_success), true)

    override fun hide() = dismiss()

    private fun present(message: String, closable: Boolean) {
        setMessage(message)
        setCancelable(closable)
        show()
        // The button view exists only after show, so its visibility is set afterwards; the loading
        // step hides it along with disabling cancel.
        getButton(BUTTON_POSITIVE)?.visibility = if (closable) View.VISIBLE else View.GONE
    }
}
