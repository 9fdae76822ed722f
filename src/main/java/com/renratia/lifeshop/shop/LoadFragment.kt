/*
 * Shows the shop's loading layout and shows or hides its load indicator on each
 * ToggleLoadDialogEvent posted to storeBus. It listens only while resumed: onResume registers and
 * onPause unregisters, and each step is guarded by isRegistered so a repeated call does not
 * register or unregister twice.
 */
package com.renratia.lifeshop.shop

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.renratia.lifeshop.R
import com.renratia.lifeshop.events.ToggleLoadDialogEvent
import com.renratia.lifeshop.events.storeBus

import org.greenrobot.eventbus.Subscribe

/**
 * The loading screen shown while the shop loads. Its indicator follows ToggleLoadDialogEvent, which
 * the error dialogs post so the two never show together.
 */
class LoadFragment : BaseFragment() {

    companion object {
        private val TAG = LoadFragment::class.java.simpleName

        fun newInstance() = LoadFragment()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.load_fragment, container, false)

    override fun onResume() {
        super.onResume()
        if (!storeBus.isRegistered(this)) {
            storeBus.register(this)
        }
    }

    override fun onPause() {
        super.onPause()
        if (storeBus.isRegistered(this)) {
            storeBus.unregister(this)
        }
    }

    @Subscribe
    fun onToggleLoadDialog(event: ToggleLoadDialogEvent) {
        // view is null when no view exists, and the safe calls then drop the event. GONE also
        // frees the indicator's layout space.
        view?.findViewById<View>(R.id.load_indicator)?.visibility = if (event.visible) View.VISIBLE else View.GONE
    }

    override fun logtag(): String = TAG
}
