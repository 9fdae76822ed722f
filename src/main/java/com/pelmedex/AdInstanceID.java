/*
 * Supplies app and placement IDs for two ad providers. getTTKey reads four TT values from the
 * app's private SharedPreferences file, named after the package, and sets useConfig only when all
 * four are non-empty. The getTT* getters then return the stored values, and otherwise fixed
 * placeholder strings. Only getTTKey loads the values and sets the flag, so it must be called
 * before the other TT getters or they return placeholders. The QQ getters always return fixed
 * placeholders.
 */
package com.pelmedex;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class AdInstanceID
{
    private static String ttKey = "";
    private static String ttBannerId = "";
    private static String ttIntId = "";
    private static String ttSplashId = "";
    /**
     * Stays true once it is first set, because getTTKey never resets it.
     */
    private static boolean useConfig = false;

    public static String getTTKey(Context context)
    {
        SharedPreferences preferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        ttKey = preferences.getString("tt_key", "");
        ttBannerId = preferences.getString("tt_banner_id", "");
        ttIntId = preferences.getString("tt_int_id", "");
        ttSplashId = preferences.getString("tt_splash_id", "");
        if(!ttKey.isEmpty() && !ttBannerId.isEmpty() && !ttIntId.isEmpty() && !ttSplashId.isEmpty())
        {
            useConfig = true;

            Log.d("AdInstanceImpl", "TT use config");
        }

        return useConfig ? ttKey : "YOUR_TT_APP_ID";
    }

    public static String getTTInt()
    {
        return useConfig ? ttIntId : "YOUR_TT_INTERSTITIAL_ID";
    }

    public static String getTTBanner()
    {
        return useConfig ? ttBannerId : "YOUR_TT_BANNER_ID";
    }

    public static String getTTSplash()
    {
        return useConfig ? ttSplashId : "YOUR_TT_SPLASH_ID";
    }

    public static String getQQKey()
    {
        return "YOUR_QQ_APP_ID";
    }

    public static String getQQInt()
    {
        return "YOUR_QQ_INTERSTITIAL_ID";
    }

    public static String getQQBanner()
    {
        return "YOUR_QQ_BANNER_ID";
    }

    public static String getQQSplash()
    {
        return "YOUR_QQ_SPLASH_ID";
    }
}
