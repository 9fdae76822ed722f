package com.renratia.lifeshop.shop.dialogs

import android.app.Activity
import android.app.AlertDialog

import com.renratia.lifeshop.R
import com.renratia.lifeshop.model.UpdateStandaloneInfo

/**
 * The standalone app that unlocks the pack needs an update; the button opens its store page.
 */
class LifeUpdateStandaloneDialog(activity: Activity, standaloneInfo: UpdateStandaloneInfo) : AlertDialog(activity) {
    init {
        setMessage(activity.getString(R.string.shop_dialog_update_standalone, standaloneInfo.appName))
        setButton(BUTTON_POSITIVE, activity.getString(R.string.shop_dialog_update_button)) { _, _ -> openStorePage(activity, standaloneInfo.packageName) }
    }
}
