/*
 * Runs a platform-dependent license check and reports one yes/no result through a callback. On
 * Google Play, a lazily built LicenseChecker queries the store, and a private listener maps each
 * policy reason to the callback, re-querying on RETRY up to three times. Kindle always passes and
 * any other platform fails without a query. The checker is created on the first Google Play check
 * and then reused.
 */
package com.renratia.life.world

import android.app.Activity
import android.provider.Settings
import com.google.android.vending.licensing.AESObfuscator
import com.google.android.vending.licensing.LicenseChecker
import com.google.android.vending.licensing.LicenseCheckerCallback
import com.google.android.vending.licensing.Policy
import com.renratia.Logging
import com.renratia.TocaConfiguration
import com.renratia.licensing.RenraTiaPolicy

class WorldLicenseListener(val context: Activity) {

    companion object {
        private val TAG = WorldLicenseListener::class.java.simpleName

        // Salt for the obfuscator that protects the cached license data
        val SALT = byteArrayOf(
            0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0,
            0, 0
        )
    }

    /**
     * Built only on first access. The cached-response encoder is keyed by the package name and the
     * device's ANDROID_ID, so cached results belong to this app on this device.
     */
    private val licenseChecker: LicenseChecker by lazy {


        Logging.log(TAG, "LicenseChecker lazy called")
        val obfuscator = AESObfuscator(
            SALT, context.packageName,
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        )
        LicenseChecker(
            context.applicationContext,
            RenraTiaPolicy(context, obfuscator), TocaConfiguration.GOOGLE_PLAY_LICENSE_KEY
        )

    }

    /**
     * On Google Play the answer comes later through the listener. Other platforms answer at once,
     * before this method returns.
     */
    fun checkLicense(onFinished: (success: Boolean) -> Unit) {
        Logging.log(TAG, "checkLicense()")
        when (TocaConfiguration.platform) {
            TocaConfiguration.Platform.GooglePlay -> {
                licenseChecker.checkAccess(LicenseCheckerListener(licenseChecker, onFinished))
            }
            TocaConfiguration.Platform.Kindle -> {
                onFinished(true)
            }
            else -> {
                onFinished(false)
            }
        }
    }

    /**
     * A single listener serves every retry of one check, so retryCount builds up. The first three
     * RETRY answers re-query with this same instance, and the fourth reports false.
     */
    private class LicenseCheckerListener(
        val licenseChecker: LicenseChecker,
        val callback: (success: Boolean) -> Unit,
        var policyResponse: Int = 0,
        var retryCount: Int = 0
    ) :
        LicenseCheckerCallback {

        override fun allow(policyReason: Int) {

            Logging.log(TAG, "LicenseCheckerListener.allow($policyReason)")

            when (policyReason) {
                Policy.RETRY -> {

                    retryCount++

                    // Check again, giving up after three retries

                    if (retryCount <= 3)
                        licenseChecker.checkAccess(this)
                    else
                        callback(false)

                }

                Policy.NOT_LICENSED -> {
                    callback(false)
                }
                // Any reason other than these three falls through without calling the callback.
                Policy.LICENSED -> callback(true)
            }
        }

        /**
         * Mirrors allow. The reason, not the method that was called, decides the result, so a
         * LICENSED reason here still reports true.
         */
        override fun dontAllow(policyReason: Int) {
            Logging.log(TAG, "LicenseCheckerListener.dontAllow($policyReason)")
            policyResponse = policyReason
            when (policyResponse) {
                Policy.RETRY -> {
                    // Check again, giving up after three retries
                    if (++retryCount <= 3)
                        licenseChecker.checkAccess(this)
                    else
                        callback(false)
                }

                Policy.NOT_LICENSED -> {
                    callback(false)
                }
                Policy.LICENSED -> callback(true)
            }
        }

        /**
         * Any application error ends the check as a failure, with no retry.
         */
        override fun applicationError(errorCode: Int) {
            Logging.log(TAG, "LicenseCheckerListener.applicationError($errorCode)")
            callback(false)
        }

    }
}
