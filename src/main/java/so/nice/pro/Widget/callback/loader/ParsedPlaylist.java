package so.nice.pro.Widget.callback.loader;

import java.util.LinkedHashMap;

import so.nice.pro.Widget.callback.SearchResult;
import so.nice.pro.Widget.videotype.VideoTypeGetter;

/**
 * An episode list that knows whether its urls play as they are (every one names a video type) or
 * must go through ResolveUrlLoader first.
 */
public class ParsedPlaylist extends SearchResult {
    private final boolean direct;

    public ParsedPlaylist(String sourceType, String matchKey, LinkedHashMap<String, String> params, String playType) {
        super(sourceType, matchKey, params, playType);
        // Starts true, so an empty map counts as direct. One url without a type tag makes the
        // whole list indirect.
        boolean all = true;
        for (String playUrl : params.values()) {
            // &= does not stop early, so every url is checked even after a miss.
            all &= VideoTypeGetter.getTypeTag(playUrl) != null;
        }
        direct = all;
    }

    public boolean isDirect() {
        return direct;
    }
}
