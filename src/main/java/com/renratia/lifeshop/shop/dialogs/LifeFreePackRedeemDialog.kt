/*
 * An alert dialog with the free-pack message and one button that calls the listener, if one is
 * set. As an AlertDialog button, it also closes the dialog after the click.
 */
package com.renratia.lifeshop.shop.dialogs

import android.app.Activity
import android.app.AlertDialog

import com.renratia.lifeshop.R

interface OnLifeFreePackRedeemDialogListener {
    fun onButtonClicked()
}

/**
 * Offers the free pack; its button hands over to the listener, which unlocks it.
 */
class LifeFreePackRedeemDialog(activity: Activity) : AlertDialog(activity) {
    private var listener: OnLifeFreePackRedeemDialogListener? = null

    init {
        setMessage(activity.getString(R.string.shop_dialog_free_pack))
        setButton(BUTTON_POSITIVE, activity.getString(R.string.shop_dialog_free_pack_button)) { _, _ -> listener?.onButtonClicked() }
    }

    fun setListener(listener: OnLifeFreePackRedeemDialogListener) {
        this.listener = listener
    }

    /**
     * hide dismisses rather than only hiding, so the window is removed.
     */
    override fun hide() = dismiss()
}
