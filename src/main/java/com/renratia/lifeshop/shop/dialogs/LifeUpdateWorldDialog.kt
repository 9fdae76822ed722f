package com.renratia.lifeshop.shop.dialogs

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri

import com.renratia.lifeshop.R

/**
 * This app's version is locked out of the shop; the button opens its store page.
 */
class LifeUpdateWorldDialog(activity: Activity) : AlertDialog(activity) {
    init {
        setMessage(activity.getString(R.string.shop_dialog_update_world))
        setButton(BUTTON_POSITIVE, activity.getString(R.string.shop_dialog_update_button)) { _, _ -> openStorePage(activity, activity.packageName) }
    }
}

/**
 * Opens the package's page in the device's app store; without a store app nothing happens.
 */
internal fun openStorePage(activity: Activity, packageName: String) {
    try {
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))
    } catch (e: ActivityNotFoundException) {
    }
}
