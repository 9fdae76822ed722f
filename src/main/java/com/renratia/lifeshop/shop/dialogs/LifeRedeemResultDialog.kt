/*
 * Builds an alert saying the app named by updateInfo was unlocked, and adds a second line when
 * someNeedUpdate is true; its OK button calls the listener's onDismiss, if one is set, as the
 * dialog closes.
 */
package com.renratia.lifeshop.shop.dialogs

import android.app.Activity
import android.app.AlertDialog

import com.renratia.lifeshop.R
import com.renratia.lifeshop.model.UpdateStandaloneInfo

interface OnLifeRedeemDialogListener {
    fun onDismiss()
}

/**
 * Tells that the app's content was unlocked, and whether other apps still have some to unlock.
 */
class LifeRedeemResultDialog(activity: Activity, updateInfo: UpdateStandaloneInfo, someNeedUpdate: Boolean) : AlertDialog(activity) {
    private var listener: OnLifeRedeemDialogListener? = null

    init {
        val unlocked = activity.getString(R.string.shop_dialog_redeem_result, updateInfo.appName)
        setMessage(if (someNeedUpdate) unlocked + "\n" + activity.getString(R.string.shop_dialog_redeem_more) else unlocked)
        // The listener is read at tap time, so setListener may be called after construction; with
        // none set, the tap only closes the dialog.
        setButton(BUTTON_POSITIVE, activity.getString(R.string.shop_dialog_ok)) { _, _ -> listener?.onDismiss() }
    }

    fun setListener(listener: OnLifeRedeemDialogListener) {
        this.listener = listener
    }
}
