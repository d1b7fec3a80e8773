/*
 * Turns a fetched search-results page into a list of video items for ItemNamer, driven entirely by
 * regular expressions taken from the page's WebPageConfig. fetch cleans the page through Jsoup,
 * runs each configured pattern over the result and keeps capture group 1 of every match in its own
 * list. The name and URL patterns are always applied; the type, year, picture and state ones only
 * when set. The lists are then joined by position into one SearchItem per matched URL and handed
 * to assignNames, while links and images pass through absoluteUrl, which resolves them against the
 * request id of the WebCodeSuccess stored at construction.
 */
package so.nice.pro.Widget.e.html;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;

import so.nice.pro.StringDecoder;
import so.nice.pro.Widget.callback.ItemNamer;
import so.nice.pro.Widget.callback.SiteConfig;
import so.nice.pro.Widget.callback.VideoSearcher;
import so.nice.pro.Widget.match.VideoTask;
import so.nice.pro.event.WebCodeFailure;
import so.nice.pro.event.WebCodeGetter;
import so.nice.pro.event.WebCodeSuccess;

public class HtmlListParser extends ItemNamer {
    /**
     * Same object as the SiteConfig given to the superclass, kept with its concrete type to reach
     * the search patterns.
     */
    private final WebPageConfig config;
    private final WebCodeSuccess source;

    public HtmlListParser(WebCodeSuccess webCodeSuccess, VideoSearcher videoSearcher) {
        // getExtra() must hold a WebPageConfig, which also serves as the SiteConfig; otherwise the
        // cast here or on the next assignment throws ClassCastException.
        super(videoSearcher, (SiteConfig) webCodeSuccess.getExtra());
        this.source = webCodeSuccess;
        this.config = (WebPageConfig) webCodeSuccess.getExtra();
    }

    /**
     * Re-serializes the body of the parsed fragment so every pattern runs on Jsoup's normalized
     * markup; if parsing throws, the stack trace is printed and the input comes back unchanged.
     */
    public static String cleanHtml(String html) {
        try {
            return Jsoup.parseBodyFragment(html).body().html();
        } catch (Exception e) {
            e.printStackTrace();
            return html;
        }
    }

    @Override
    protected void fetch(WebCodeGetter webCodeGetter) {
        String cleanHtml = cleanHtml(source.getSource());
        ArrayList<VideoTask> items = new ArrayList<>();
        ArrayList<String> names = new ArrayList<>();
        ArrayList<String> urls = new ArrayList<>();
        ArrayList<String> types = new ArrayList<>();
        ArrayList<String> years = new ArrayList<>();
        ArrayList<String> pictures = new ArrayList<>();
        ArrayList<String> states = new ArrayList<>();
        // Every pattern must have at least one capture group, otherwise group(1) throws
        // IndexOutOfBoundsException.
        Matcher nameMatcher = Pattern.compile(this.config.getSearchNameRegex()).matcher(cleanHtml);
        while (nameMatcher.find()) {
            names.add(VideoSearcher.stripHtmlTags(nameMatcher.group(1)));
        }
        Matcher urlMatcher = Pattern.compile(this.config.getSearchUrlRegex()).matcher(cleanHtml);
        while (urlMatcher.find()) {
            urls.add(absoluteUrl(urlMatcher.group(1)));
        }
        // TextUtils.isEmpty treats null and "" alike, so an unset optional pattern leaves its list
        // empty and every item gets null for that field.
        if (!TextUtils.isEmpty(this.config.getSearchTypeRegex())) {
            Matcher typeMatcher = Pattern.compile(this.config.getSearchTypeRegex()).matcher(cleanHtml);
            while (typeMatcher.find()) {
                types.add(VideoSearcher.stripHtmlTags(typeMatcher.group(1)));
            }
        }
        if (!TextUtils.isEmpty(this.config.getSearchYearRegex())) {
            Matcher yearMatcher = Pattern.compile(this.config.getSearchYearRegex()).matcher(cleanHtml);
            while (yearMatcher.find()) {
                years.add(VideoSearcher.stripHtmlTags(yearMatcher.group(1)));
            }
        }
        if (!TextUtils.isEmpty(this.config.getSearchPictureRegex())) {
            Matcher pictureMatcher = Pattern.compile(this.config.getSearchPictureRegex()).matcher(cleanHtml);
            while (pictureMatcher.find()) {
                pictures.add(absoluteUrl(pictureMatcher.group(1)));
            }
        }
        if (!TextUtils.isEmpty(this.config.getSearchStateRegex())) {
            Matcher stateMatcher = Pattern.compile(this.config.getSearchStateRegex()).matcher(cleanHtml);
            while (stateMatcher.find()) {
                states.add(VideoSearcher.stripHtmlTags(stateMatcher.group(1)));
            }
        }
        // The URL list alone sets the item count, and the other fields are paired with URLs purely
        // by index. With 3 URLs and 2 picture matches, the third item gets a null picture, and a
        // surplus name match is ignored; one extra or missing match early on shifts every later
        // pairing.
        for (int i = 0; i < urls.size(); i++) {
            String url = urls.get(i);
            // The configured search year and the matched year are passed side by side; type, alt
            // title and excluded come from the config and are the same for every item.
            items.add(new SearchItem(this.config.getType(), (types.size() == 0 || i >= types.size()) ? null : types.get(i), this.config.getSearchYear(), (years.size() == 0 || i >= years.size()) ? null : years.get(i), this.config.getAltTitle(), (names.size() == 0 || i >= names.size()) ? null : names.get(i), (pictures.size() == 0 || i >= pictures.size()) ? null : pictures.get(i), (states.size() == 0 || i >= states.size()) ? null : states.get(i), this.config.getExcluded(), url));
        }
        // The temporary lists are cleared once the items are built; only items is passed on.
        names.clear();
        urls.clear();
        pictures.clear();
        types.clear();
        years.clear();
        states.clear();
        // Called even when no URL matched, with an empty list.
        assignNames(items);
    }

    @Override
    protected void onFailure(WebCodeFailure webCodeFailure) {
    }

    @Override
    protected void onSuccess(WebCodeSuccess webCodeSuccess) {
    }

    // Turns a scraped link into an absolute URL based on the page's request URL.
    public String absoluteUrl(String url) {
        String separator = StringDecoder.decode("fA==");
        // A capture holding the whole attribute, such as href="/v/1", is cut to the text between
        // the first and last double quote, giving /v/1.
        if (url.startsWith("href")) {
            url = url.substring(url.indexOf("\"") + 1, url.lastIndexOf("\""));
        }
        if (!url.startsWith("http")) {
            if (url.startsWith("//")) {
                url = "http:" + url;
            } else if (!url.contains(separator)) {
                url = source.getRequestId();
            } else {
                String requestId = source.getRequestId();
                if (requestId.indexOf(separator, 8) != -1) {
                    requestId = requestId.substring(0, requestId.indexOf(separator, 8));
                }
                url = requestId + url;
            }
        }
        // Any escaped "\/" sequence is replaced by the decoded separator.
        return url.contains("\\/") ? url.replaceAll("\\\\/", separator) : url;
    }
}
