/*
 * Builds the episode list for one list-API item and posts it through the searcher; all the work
 * happens in the constructor, so creating the object is the call. It finds the item's site config
 * by match key and splits the stored source names. It then picks the first source allowed by the
 * config's filter, splits that source's URL block into episodes and posts either a SearchResult or
 * a finish signal.
 */
package so.nice.pro.Widget.macCms;

import java.util.LinkedHashMap;

import so.nice.pro.Widget.callback.ResultListener;
import so.nice.pro.Widget.callback.SearchResult;
import so.nice.pro.Widget.callback.VideoSearcher;

public class SourceResolver {

    public SourceResolver(VideoSearcher searcher, PlayItem playItem, ResultListener listener) {
        ParseConfig config = (ParseConfig) searcher.findSite(playItem.getMatchKey());
        // Names and URL blocks are split with the same regex, so index i in one lines up with
        // index i in the other; e.g. names "a$$$b" with URLs "u1#u2$$$v1" pair source b with "v1".
        String[] listSources = VideoSearcher.splitByRegex(playItem.getSourceNames(), config.getSplitSourceRegex());
        /**
         * 获取配置中规定的源名称
         */
        for (String sourceStr : VideoSearcher.splitByRegex(config.getSourceFilter(), "@")) {
            // Filter names are tried in filter order, so the filter, not the item, decides which
            // source wins; "anySource" selects index 0.
            boolean currSource = sourceStr.equals("anySource");
            for (int i = 0; i < listSources.length; i++) {
                if (!currSource) {
                    currSource = listSources[i].equals(sourceStr);
                }
                if (currSource) {
                    String[] array = VideoSearcher.splitByRegex(playItem.getPlayUrls(), config.getSplitSourceRegex())[i].split(config.getSplitItemRegex());
                    LinkedHashMap<String, String> sourceMap = new LinkedHashMap<>();
                    String[] playUrlArray;
                    for (String item : array) {
                        playUrlArray = item.split(config.getSplitNameAndUrlRegex());
                        String key, url;
                        if (playUrlArray.length == 1) {
                            // A bare URL with no name is keyed by its 1-based position.
                            key = String.valueOf(sourceMap.size() + 1);
                            url = playUrlArray[0];
                        } else {
                            key = VideoSearcher.processString(playUrlArray[0]);
                            url = playUrlArray[1];
                        }
                        sourceMap.put(key, url);
                    }
                    if (sourceMap.size() == 0) {
                        searcher.postFinish(listener);
                    } else {
                        searcher.postResult(listener, new SearchResult(config.getSourceType(), playItem.getMatchKey(), sourceMap, config.getPlayType()));
                    }
                    // Stops after the first matching source.
                    return;
                }
            }
        }
        // No filter name matches a source: reported like an empty episode list.
        searcher.postFinish(listener);
    }
}
