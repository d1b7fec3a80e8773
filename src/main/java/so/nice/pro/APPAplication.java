/*
 * Sets up app-wide static flags once per process. onCreate reads the "setting" and "dialog"
 * preferences, records whether this is the first launch, measures the installed package and picks
 * a user agent, then loadAdSetting copies the player-ad switch into adEnabled. Screens read these
 * static fields directly, so the fields hold these values only after onCreate has run.
 */
package so.nice.pro;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.WebSettings;

import java.io.File;

/**
 * The application: holds the app-wide flags that the screens read.
 */
public class APPAplication extends Application {
    public static boolean isDebug = false;
    public static boolean liteMode = false;
    public static boolean internalTest = false;
    public static boolean adEnabled = true;
    public static boolean firstLaunch;
    public static long apkSize;
    // subscription format version that a subscription's targetVersion is compared with
    public static int subscribeVersion = 1;
    public static boolean testServer;
    public static boolean serverSwitchTried = false;
    public static String userAgent = "";

    @Override
    public void onCreate() {
        super.onCreate();
        SharedPreferences setting = getSharedPreferences("setting", Context.MODE_PRIVATE);
        // recorded in the trial's own prefs, which no settings reset clears
        SharedPreferences dialog = getSharedPreferences("dialog", Context.MODE_PRIVATE);
        // firstLaunch is true only on the start that finds no stored flag. The flag is written as
        // false at once, so every later start reads false.
        firstLaunch = dialog.getBoolean("firstLaunch", true);
        if (firstLaunch) {
            dialog.edit().putBoolean("firstLaunch", false).apply();
        }
        testServer = setting.getBoolean("testServer", false);
        // Size in bytes of the installed package file at sourceDir.
        apkSize = new File(getApplicationInfo().sourceDir).length();
        // getDefaultUserAgent can throw a runtime exception. The catch and the null check both
        // fall back to the JVM's http.agent property, or to an empty string if that property is
        // unset.
        try {
            userAgent = WebSettings.getDefaultUserAgent(this);
        } catch (RuntimeException e) {
            userAgent = null;
        }
        if (userAgent == null) {
            userAgent = System.getProperty("http.agent", "");
        }
        loadAdSetting(this);
    }

    public static void loadAdSetting(Context context) {
        // The current adEnabled is the default, so a missing key leaves the flag as it was, which
        // is true at first.
        adEnabled = context.getSharedPreferences("setting", Context.MODE_PRIVATE).getBoolean("openPlayerAd", adEnabled);
    }
}
