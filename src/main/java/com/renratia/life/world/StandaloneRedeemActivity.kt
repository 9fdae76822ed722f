/*
 * Shows a loading screen with an animated indicator and a custom font, then picks a redeem flow on
 * a background coroutine from TocaConfiguration.platform. The GooglePlay branch runs a license
 * check through WorldLicenseListener and moves on to registerAsync only if it passes. The Kindle
 * branch goes straight to registerAsync, which requests a token, registers the package and records
 * success in lifePrefs. Every path ends in setResultAndFinish, the one place where the result is
 * set and the activity closes.
 */
package com.renratia.life.world

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.AnimationDrawable
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView

import com.renratia.Logging
import com.renratia.TocaConfiguration
import com.renratia.plugins.jarfilereader.R
import com.renratia.utils.ViewUtil

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking

import kotterknife.bindView

/**
 * StandaloneRedeemActivity is a top level activity that validates the platform's license where needed
 * and registers the app in the cloud before finishing.
 */
class StandaloneRedeemActivity : Activity() {

    companion object {
        val TAG: String = StandaloneRedeemActivity::class.java.simpleName
        var IS_VALIDATED_ON_SERVER = "is_validated_on_server"
            private set
    }

    /**
     * Both views are bound lazily by bindView, so they must not be read before setContentView in
     * onCreate; loadFont and the loader setup rely on that order.
     */
    val textView: TextView by bindView(R.id.redeem_text)
    val loader: ImageView by bindView(R.id.redeem_loading_indicator)

    override fun onCreate(savedInstanceState: Bundle?) {
        log(TAG, "onCreate()")
        super.onCreate(savedInstanceState)
        // Runs before the coroutine below reads the platform, so that read comes after
        // initialisation.
        TocaConfiguration.init(this)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        setContentView(R.layout.activity_standalone_redeem)
        loadFont()
        // The cast to AnimationDrawable below works only if this resource inflates as an animation
        // drawable; start() then plays it while the network work runs.
        loader.setBackgroundResource(R.drawable.redeem_loader_animation)
        (loader.background as AnimationDrawable).start()

        //Pick the redeem flow on a background coroutine.
        GlobalScope.async(Dispatchers.IO) {
            // Any platform other than these two finishes at once with RESULT_CANCELED and makes no
            // network call.
            when (TocaConfiguration.platform) {
                TocaConfiguration.Platform.GooglePlay -> {
                    log(TAG, "Will validate google play")
                    validateGooglePlay()
                }
                TocaConfiguration.Platform.Kindle -> {
                    log(TAG, "Will register async")
                    registerAsync()
                }
                else -> {
                    log(TAG, "Unknown platform, will just abort")
                    setResultAndFinish(false)
                }
            }
        }
    }

    private fun registerAsync() {
        GlobalScope.async(Dispatchers.IO) {
            try {
                log(TAG, "Calling requestToken")
                // runBlocking makes each request wait inside this coroutine, so registration
                // starts only after the token has come back; an empty token counts as failure.
                val token = runBlocking { requestToken(this@StandaloneRedeemActivity) }
                if (token.isNotEmpty()) {
                    log(TAG, "Calling registerInCloud with $packageName")
                    val success = runBlocking {
                        registerInCloud(this@StandaloneRedeemActivity, this@StandaloneRedeemActivity.packageName, true)
                    }
                    // Only a true result writes the registered flag to lifePrefs before finishing
                    // with success; false finishes cancelled and writes nothing.
                    if (success) {
                        //Save the state of redeeming to preferences
                        getLifePrefs(this@StandaloneRedeemActivity).edit().putBoolean("lifeserver_hasregistered_on_server", true).apply()
                        setResultAndFinish(true)
                    } else {
                        setResultAndFinish(false)
                    }
                } else {
                    log(TAG, "Failed to request token....")
                    setResultAndFinish(false)
                }
            } catch (e: Exception) {
                // An exception from either request is caught here, so the caller gets a cancelled
                // result instead of the activity staying open.
                log(TAG, "Ouch, something just died: " + e.message)
                setResultAndFinish(false)
            }
            // Reached after every branch, failures included, because each branch has already
            // called setResultAndFinish.
            log(TAG, "Done executing async http requests.")
        }
    }

    internal fun setResultAndFinish(status: Boolean) {
        log(TAG, "setResultAndFinish($status)")
        // Success returns code 200 with the extra status set to ok, so callers must test for 200
        // and not RESULT_OK. Failure returns RESULT_CANCELED with no data.
        if (status) {
            val intent = Intent()
            intent.putExtra("status", "ok")
            setResult(200, intent)
        } else {
            setResult(Activity.RESULT_CANCELED)
        }
        finish()
    }

    /*************************************************************************
     * validateGooglePlay()
     * Launched when this class is in googleplay mode and have just started.
     * This method will simply validate if the user is allowed to redeem with us
     */
    private fun validateGooglePlay() {
        log(TAG, "validateGooglePlay()")
        val checker = WorldLicenseListener(this)
        // The callback decides the flow: a passing license goes on to registerAsync, and a failing
        // one finishes cancelled without contacting the server.
        checker.checkLicense { success ->
            log(TAG, "licensecheck returns with: $success")
            if (success) {
                registerAsync()
            } else {
                setResultAndFinish(false)
            }
        }
    }

    /***********************************************************************************************
     * Method for loading the custom font.
     * Loads the VAG rounded font and sets it on the text view, with subpixel, linear and
     * antialiased text enabled on its paint object.
     */
    private fun loadFont() {
        log(TAG, "loadFont()")
        try {
            val font = Typeface.createFromAsset(assets, "fonts/vag_rounded_bold.ttf")
            textView.typeface = font
            // The OR keeps the paint's existing flags and adds the two text flags on top of them.
            textView.paint.flags = textView.paint.flags or Paint.SUBPIXEL_TEXT_FLAG or Paint.LINEAR_TEXT_FLAG
            textView.paint.isAntiAlias = true
        } catch (e: RuntimeException) {
            // A missing or unreadable font asset is only logged; the text view keeps its default
            // typeface and the redeem flow carries on.
            Logging.logErrorWithException(TAG, "Failed to load custom font", e)
        }
    }


    override fun onDestroy() {
        super.onDestroy()
        log(TAG, "onDestroy()")
    }

    override fun onPause() {
        super.onPause()
        log(TAG, "onPause()")
    }

    override fun onResume() {
        super.onResume()
        log(TAG, "onResume()")
        // Reapplied on every resume rather than once in onCreate, so it is restored whenever the
        // activity comes back to the foreground.
        ViewUtil.enableImmersive(this@StandaloneRedeemActivity)
    }
}
