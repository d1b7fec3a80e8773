/*
 * Adds the MeiTian api location to a keyword search config. The host is read from the private
 * setting preferences on each call, so a changed host applies to the next request.
 */
package so.nice.pro.Widget.meitian;

import android.content.Context;

import so.nice.pro.Widget.api.SearchRequest;

/**
 * The MeiMei site config. Its api lives on the host that prefs setting/meitianHost name.
 */
public class MeiTianConfig extends SearchRequest {

    public MeiTianConfig(String sourceType, String key, String altTitle, String type, String searchYear, String excluded, String playType, String targetRegex, String targetExtensions, String excludeRegex, int fetchOption, String keyword) {
        super(sourceType, key, altTitle, type, searchYear, excluded, playType, targetRegex, targetExtensions, excludeRegex, fetchOption, keyword);
    }

    /**
     * Uses the meitianHost preference, or a built-in default when it is unset, and always prefixes
     * plain http.
     */
    public static String host(Context context) {
        return "http://" + context.getSharedPreferences("setting", Context.MODE_PRIVATE).getString("meitianHost", "203.0.113.10");
    }

    //列表与详情接口
    public String getApiUrl(Context context) {
        // SourceConfig overrides this to return a fixed api address instead.
        return host(context) + "/api.php/meitian/vod/";
    }
}
