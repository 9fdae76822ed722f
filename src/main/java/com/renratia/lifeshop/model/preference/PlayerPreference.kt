/*
 * Stores a music on/off flag as an integer in SharedPreferences, reached through the shared lazy
 * `get` instance. Every read and write works out the preference file name again from the Unity
 * version that ResourceUtil reports, so the getter and the setter always use the same file.
 */
package com.renratia.lifeshop.model.preference

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Resources
import android.util.Log
import com.renratia.utils.ResourceUtil

class PlayerPreference {

    /**
     * Only NumberFormatException and Resources.NotFoundException from the version lookup are
     * caught. They are logged, and the method then falls through to the package name; any other
     * exception propagates to the caller.
     */
    private fun getSharedPreferenceName(context: Context): String {
        try {
            val unityVersion = ResourceUtil.getUnityVersion(context)
            // 5.3 and every later version (2017.1 too) select the v2 file while 5.2 falls back to
            // the package name.
            if(unityVersion.major > 5 || (unityVersion.major == 5 && unityVersion.minor >= 3)) {
                val preferenceName = "${context.packageName}.v2.playerprefs"
                Log.w(TAG, "getSharedPreferenceName: $preferenceName")
                return preferenceName
            }
        } catch(nfe: NumberFormatException) {
            Log.d(TAG, nfe.message!!)
        } catch(rnfe: Resources.NotFoundException) {
            Log.d(TAG, rnfe.message!!)
        }
        val preferenceName = context.packageName
        Log.w(TAG, "getSharedPreferenceName: $preferenceName")
        return preferenceName
    }

    fun getMusicEnabled(context: Context): Boolean {
        // A missing key defaults to 1, so music reads as enabled until it is first set. Any stored
        // nonzero value also reads as enabled.
        val enabled: Int = context.getSharedPreferences(getSharedPreferenceName(context), Context.MODE_PRIVATE).getInt("music_enabled", 1)
        Log.w(TAG, "getMusicEnabled: $enabled")
        return enabled != 0
    }

    fun setMusicEnabled(context: Context, enabled: Boolean) {
        val editor: SharedPreferences.Editor = context.getSharedPreferences(getSharedPreferenceName(context), Context.MODE_PRIVATE).edit()
        // The flag is stored as 1 or 0 rather than as a boolean, so that getInt in getMusicEnabled
        // reads it back with the same key and type.
        editor.putInt("music_enabled", when(enabled) {
            true -> 1
            false -> 0
        })
        editor.apply()
    }

    companion object {
        private const val TAG = "PlayerPreference"
        val get: PlayerPreference by lazy { PlayerPreference() }
    }
}
