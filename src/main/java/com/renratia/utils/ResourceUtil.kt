package com.renratia.utils

import android.content.Context

object ResourceUtil {

    class UnityVersion(val major: Int, val minor: Int)

    /**
     * Parses the `unity_version` string resource, "major.minor". Throws NumberFormatException for a
     * malformed value and Resources.NotFoundException when the resource is missing.
     */
    fun getUnityVersion(context: Context): UnityVersion {
        val parts = getResourceString(context, "unity_version").split(".")
        return UnityVersion(parts[0].toInt(), parts[1].toInt())
    }

    /**
     * The string resource named [name] in the app's package; throws Resources.NotFoundException
     * when there is none.
     */
    fun getResourceString(context: Context, name: String): String {
        return context.getString(context.resources.getIdentifier(name, "string", context.packageName))
    }
}
