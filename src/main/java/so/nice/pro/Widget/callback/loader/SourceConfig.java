package so.nice.pro.Widget.callback.loader;

import android.content.Context;

import so.nice.pro.Widget.meitian.MeiTianConfig;

/**
 * A site that speaks the MeiTian api (Gaoqing, FeiYu, NanguaSeries) on the api address its config
 * gives as searchUrl.
 */
public class SourceConfig extends MeiTianConfig {
    /**
     * Taken from the config as given; the shared preference host plays no part here.
     */
    private final String apiUrl;

    public SourceConfig(String sourceType, String key, String altTitle, String type, String searchYear, String excluded, String playType, String targetRegex, String targetExtensions, String excludeRegex, int fetchOption, String keyword, String apiUrl) {
        super(sourceType, key, altTitle, type, searchYear, excluded, playType, targetRegex, targetExtensions, excludeRegex, fetchOption, keyword);
        this.apiUrl = apiUrl;
    }

    /**
     * Ignores the context and returns the configured address instead of the preference-based one
     * MeiTianConfig builds.
     */
    @Override
    public String getApiUrl(Context context) {
        return apiUrl;
    }
}
