package com.renratia.lifeshop.shop

import android.app.Activity
import com.renratia.lifeshop.shop.dialogs.AnimationType
import com.renratia.lifeshop.shop.dialogs.DialogType
import com.renratia.lifeshop.shop.dialogs.LifeDialog
import com.renratia.lifeshop.shop.dialogs.LifeDialogClosedListener
import com.renratia.lifeshop.utils.logDebug
import java.util.concurrent.atomic.AtomicBoolean

class LifeDialogManager {
    /**
     * Single guard against stacked dialogs: set in showDialog, cleared in hideDialog.
     */
    private var isShowingDialog: AtomicBoolean = AtomicBoolean(false)
    private var currentDialogType = DialogType.NONE
    private var dialog: LifeDialog? = null
    private var dialogListener: LifeDialogListener? = null

    fun showDialog(activity: Activity, type: DialogType, animationType: AnimationType, force: Boolean = false, listener: LifeDialogListener? = null) {
        logDebug(TAG, "showDialog(activity, $type, $animationType, $force, listener)")
        // getAndSet sets the flag even when this call aborts; with force, a new dialog replaces
        // one that is already showing.
        if(isShowingDialog.getAndSet(true) && force.not()) {
            logDebug(TAG, "LifeDialog is already showing, will abort.")
            return
        }
        // Dismiss the current dialog.
        dialog?.let { hideDialog(AnimationType.NONE) }
        // hideDialog cleared the flag, but the new dialog is about to show.
        isShowingDialog.set(true)
        // Store the type of the current dialog.
        currentDialogType = type
        // Store the listener that contains call back.
        dialogListener = listener
        // Create the LifeDialog
        val newDialog = LifeDialog(activity, type, animationType)
        // Set the listener that will deliver listener calls
        newDialog.setLifeDialogClosedListener(object: LifeDialogClosedListener {
            override fun onLifeDialogClosed() {
                // The listener is read when the dialog closes, so a later showDialog redirects
                // this callback to its own listener.
                dialogListener?.onLifeDialogClosed()
            }
        })
        newDialog.show()
        dialog = newDialog
    }

    fun hideDialog(animationType: AnimationType? = null) {
        // When the dialog isn't marked as showing, any leftover dialog is still hidden and
        // dropped; both paths pass the requested animation on.
        if(isShowingDialog.getAndSet(false).not()) {
            logDebug(TAG, "Dialog is not shown, will not call hide dialog")
            dialog?.hide(animationType)
            dialog = null
            return
        }
        dialog?.hide(animationType)
        // The current type is reset only when a shown dialog is hidden.
        currentDialogType = DialogType.NONE
        dialog = null
    }

    fun clearDialog() {
        // Hides without animation.
        this.hideDialog(AnimationType.NONE)
    }

    val isShowing: Boolean
    get() = isShowingDialog.get()

    companion object {
        private const val TAG = "LifeDialogManager"

        // Singleton instance
        @Volatile private var instance: LifeDialogManager? = null

        // Double-checked locking singleton pattern
        fun getInstance(): LifeDialogManager =
            instance ?: synchronized(this) {
                instance ?: LifeDialogManager().also { instance = it }
            }
    }
}
