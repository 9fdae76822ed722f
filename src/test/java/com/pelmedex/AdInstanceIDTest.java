/*
 * Checks under Robolectric that AdInstanceID serves placeholder ids until all four TT ids in the
 * package-named shared preferences are non-empty, and serves the saved TT ids after that.
 */
package com.pelmedex;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import org.robolectric.RuntimeEnvironment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdInstanceIDTest {

    private Context prefsWith(String key, String banner, String interstitial, String splash) {
        Context context = RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so the values are in place before the getters run.
        context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit()
                .putString("tt_key", key).putString("tt_banner_id", banner)
                .putString("tt_int_id", interstitial).putString("tt_splash_id", splash).commit();
        return context;
    }

    @Test
    public void placeholdersUntilAllFourTtIdsAreSaved() {
        // The interstitial id is empty here, so the TT key and banner come back as placeholders.
        Context context = prefsWith("key", "banner", "", "splash");
        assertEquals("YOUR_TT_APP_ID", AdInstanceID.getTTKey(context));
        assertEquals("YOUR_TT_BANNER_ID", AdInstanceID.getTTBanner());
        assertEquals("YOUR_QQ_APP_ID", AdInstanceID.getQQKey());
        assertEquals("YOUR_QQ_SPLASH_ID", AdInstanceID.getQQSplash());

        // Same application context, now with all four ids; getTTKey(context) is again called
        // before the context-free getters, and the QQ interstitial stays a placeholder.
        prefsWith("key", "banner", "int", "splash");
        assertEquals("key", AdInstanceID.getTTKey(context));
        assertEquals("banner", AdInstanceID.getTTBanner());
        assertEquals("int", AdInstanceID.getTTInt());
        assertEquals("splash", AdInstanceID.getTTSplash());
        assertEquals("YOUR_QQ_INTERSTITIAL_ID", AdInstanceID.getQQInt());
    }
}
