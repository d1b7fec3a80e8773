/*
 * Reuses DetailLoader's MeiTian detail loading and changes only the result it builds, so Gaoqing
 * episode lists come back as ParsedPlaylist.
 */
package so.nice.pro.Widget.callback.loader;

import java.util.LinkedHashMap;

import so.nice.pro.Widget.callback.ResultListener;
import so.nice.pro.Widget.callback.SearchResult;
import so.nice.pro.Widget.callback.VideoSearcher;
import so.nice.pro.Widget.meitian.DetailLoader;
import so.nice.pro.Widget.meitian.MeiTianItem;

/**
 * Gaoqing's episode list: the MeiTian detail call, answered as a ParsedPlaylist.
 */
public class GaoqingDetailLoader extends DetailLoader {

    public GaoqingDetailLoader(VideoSearcher host, MeiTianItem request, ResultListener callback) {
        super(host, request, callback);
    }

    /**
     * ParsedPlaylist checks each play url when built, and is direct only if every url has a video
     * type tag.
     */
    @Override
    protected SearchResult toResult(String sourceType, String matchKey, LinkedHashMap<String, String> params, String playType) {
        return new ParsedPlaylist(sourceType, matchKey, params, playType);
    }
}
