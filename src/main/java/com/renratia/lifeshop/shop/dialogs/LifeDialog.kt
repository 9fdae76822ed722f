/*
 * Wraps an AlertDialog whose message is picked from the DialogType and which has one OK button.
 * Both that button and cancelling go through LifeDialogManager.hideDialog rather than closing the
 * dialog directly. show applies the window animation given to the constructor; hide can swap in
 * another one before dismissing, then tells the closed listener.
 */
package com.renratia.lifeshop.shop.dialogs

import android.app.Activity
import android.app.AlertDialog

import com.renratia.lifeshop.R
import com.renratia.lifeshop.shop.LifeDialogManager

/**
 * The message dialog LifeDialogManager shows for a DialogType. Its button and the back key close it
 * through the manager, and every hide reports the close to the listener.
 */
class LifeDialog(activity: Activity, type: DialogType, private val animationType: AnimationType) {
    private var closedListener: LifeDialogClosedListener? = null

    private val dialog: AlertDialog = AlertDialog.Builder(activity)
        .setMessage(when (type) {
            DialogType.OFFLINE -> R.string.shop_dialog_offline
            DialogType.STORE_UNAVAILABLE -> R.string.shop_dialog_store_unavailable
            // NONE and UNKNOWN_ERROR both fall to the unknown-error text.
            DialogType.PURCHASE_ERROR -> R.string.shop_dialog_purchase_error
            else -> R.string.shop_dialog_unknown_error
        })
        .setPositiveButton(R.string.shop_dialog_ok) { _, _ -> LifeDialogManager.getInstance().hideDialog() }
        .setOnCancelListener { LifeDialogManager.getInstance().hideDialog() }
        .create()

    fun setLifeDialogClosedListener(listener: LifeDialogClosedListener) {
        closedListener = listener
    }

    fun show() {
        dialog.window?.setWindowAnimations(windowAnimation(animationType))
        dialog.show()
    }

    /**
     * A null animationType keeps the animation set in show.
     */
    fun hide(animationType: AnimationType? = null) {
        animationType?.let { dialog.window?.setWindowAnimations(windowAnimation(it)) }
        dialog.dismiss()
        // The listener is called on every hide, whether or not the dialog was showing.
        closedListener?.onLifeDialogClosed()
    }

    private fun windowAnimation(type: AnimationType): Int = when (type) {
        // 0 means no window animation.
        AnimationType.NONE -> 0
        AnimationType.FADE -> android.R.style.Animation_Dialog
        AnimationType.SLIDE_UP -> android.R.style.Animation_InputMethod
    }
}
