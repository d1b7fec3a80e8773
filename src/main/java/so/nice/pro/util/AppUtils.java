package so.nice.pro.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import so.nice.pro.APPAplication;

public class AppUtils {
    /** versionName from the PackageManager, "" when the package is not found. */
    public static String getVersionName(Context context) {
        // getPackageInfo throws NameNotFoundException for an unknown package instead of returning
        // null.
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /** The id the licence server keys this app's entry by: its package name. */
    public static String getAppId(Context context) {
        return context.getPackageName();
    }

    /**
     * Integrity check: the licence code the app keeps (setting "licence") must equal the MD5 of the
     * app id and the installed apk's size. Nothing in the app writes that code, so an app that was
     * not given one by its publisher never passes.
     */
    public static boolean isAuthorized(Context context) {
        // With no saved code the result is null, so the check fails and nothing is compared
        // against a default.
        String code = context.getSharedPreferences("setting", Context.MODE_PRIVATE).getString("licence", null);
        // apkSize is appended in decimal: app id "so.nice.pro" with a size of 12345 hashes
        // "so.nice.pro12345". Any change in the apk's size changes the expected code.
        return code != null && code.equals(UrlHashUtil.md5(getAppId(context) + APPAplication.apkSize));
    }

    /** Copying page and picture addresses is a developer aid: in debug builds or on the test server. */
    public static boolean isCopyAllowed(Context context) {
        // The context is not read; only the two flags decide.
        return APPAplication.isDebug || APPAplication.testServer;
    }

    /** Alternates between true and false from one call to the next, across launches. */
    public static boolean isAlternate(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("dialog", Context.MODE_PRIVATE);
        // The first call ever returns false, because nothing is stored yet.
        boolean alternate = preferences.getBoolean("alternate", false);
        // apply updates the in-memory value at once, so back-to-back calls still alternate before
        // the write reaches disk.
        preferences.edit().putBoolean("alternate", !alternate).apply();
        return alternate;
    }
}
