package com.renratia.licensing

import android.content.Context
import com.google.android.vending.licensing.Obfuscator
import com.google.android.vending.licensing.Policy
import com.google.android.vending.licensing.ResponseData

/**
 * Keeps the last license server response, obfuscated in its own SharedPreferences file, and allows
 * access only when that response is LICENSED. Before any response, or when the stored value can't
 * be read back, the last response is RETRY.
 */
class RenraTiaPolicy(context: Context, private val obfuscator: Obfuscator) : Policy {

    companion object {
        private const val PREFS_FILE = "com.renratia.licensing.RenraTiaPolicy"
        private const val KEY_LAST_RESPONSE = "lastResponse"
    }

    private val prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE)

    private var lastResponse = runCatching {
        obfuscator.unobfuscate(prefs.getString(KEY_LAST_RESPONSE, null)!!, KEY_LAST_RESPONSE).toInt()
    }.getOrDefault(Policy.RETRY)

    override fun processServerResponse(response: Int, rawData: ResponseData?) {
        lastResponse = response
        prefs.edit().putString(KEY_LAST_RESPONSE, obfuscator.obfuscate(response.toString(), KEY_LAST_RESPONSE)).apply()
    }

    override fun allowAccess(): Boolean {
        return lastResponse == Policy.LICENSED
    }
}
