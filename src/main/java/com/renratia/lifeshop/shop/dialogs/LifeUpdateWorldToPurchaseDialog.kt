package com.renratia.lifeshop.shop.dialogs

import android.app.Activity
import android.app.AlertDialog

import com.renratia.lifeshop.R

/**
 * The pack needs a newer version of this app; the button opens its store page.
 */
class LifeUpdateWorldToPurchaseDialog(activity: Activity) : AlertDialog(activity) {
    init {
        setMessage(activity.getString(R.string.shop_dialog_update_world_to_purchase))
        setButton(BUTTON_POSITIVE, activity.getString(R.string.shop_dialog_update_button)) { _, _ -> openStorePage(activity, activity.packageName) }
    }
}
