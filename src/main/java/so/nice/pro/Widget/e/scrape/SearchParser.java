/*
 * Parses a fetched search-results page with fixed, built-in patterns instead of configured ones
 * and produces MediaItem objects for ItemNamer. fetch cleans the page through Jsoup, collects one
 * list per field (title, link, description, date, cover image, type) and joins them by index into
 * one MediaItem per link, which assignNames then receives. The ScrapeSiteConfig taken from the
 * WebCodeSuccess supplies the fields that every item shares. Links and images are resolved by
 * absoluteUrl against the same response's request id.
 */
package so.nice.pro.Widget.e.scrape;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import so.nice.pro.StringDecoder;
import so.nice.pro.Widget.callback.ItemNamer;
import so.nice.pro.Widget.callback.SiteConfig;
import so.nice.pro.Widget.callback.VideoSearcher;
import so.nice.pro.Widget.match.VideoTask;
import so.nice.pro.event.WebCodeFailure;
import so.nice.pro.event.WebCodeGetter;
import so.nice.pro.event.WebCodeSuccess;

public class SearchParser extends ItemNamer {
    private ScrapeSiteConfig config;
    private final WebCodeSuccess source;

    static {
        StringDecoder.decode("EgEPBRoWSSNBWWM8CwgRBkg1AA==");
    }

    public SearchParser(WebCodeSuccess webCodeSuccess, VideoSearcher videoSearcher) {
        super(videoSearcher, (SiteConfig) webCodeSuccess.getExtra());
        // getExtra() must be a ScrapeSiteConfig that is also a SiteConfig, or the casts throw
        // ClassCastException.
        this.config = (ScrapeSiteConfig) webCodeSuccess.getExtra();
        this.source = webCodeSuccess;
    }

    @Override
    protected void fetch(WebCodeGetter webCodeGetter) {
        // Jsoup normalizes the markup first, so the patterns below match its serialized form, not
        // the raw source.
        String cleanedOnceSource = ItemNamer.cleanHtml(this.source.getSource());
        ArrayList<VideoTask> items = new ArrayList<>();
        ArrayList<String> titleList = new ArrayList<>();
        ArrayList<String> urlList = new ArrayList<>();
        ArrayList<String> descriptionList = new ArrayList<>();
        ArrayList<String> releaseDateList = new ArrayList<>();
        ArrayList<String> coverImageList = new ArrayList<>();
        ArrayList<String> typeList = new ArrayList<>();
        // "." never crosses a line break and both ".*" are greedy, so each line gives at most one
        // title, running from its first <h3> to its last closing </a></h3>.
        Matcher titleMatcher = Pattern.compile("<h3>\\s*<a href=\".*\">(.*)</a>\\s*</h3>").matcher(cleanedOnceSource);
        while (titleMatcher.find()) {
            titleList.add(VideoSearcher.stripHtmlTags(titleMatcher.group(1)));
        }
        // Built like the title pattern, so links and titles line up only when both match the same
        // lines.
        Matcher urlMatcher = Pattern.compile("<h3>\\s*<a href=\"(.*)\">.*</a>\\s*</h3>").matcher(cleanedOnceSource);
        while (urlMatcher.find()) {
            urlList.add(absoluteUrl(urlMatcher.group(1)));
        }
        // The description is the text inside the first base-info span after an info-link anchor,
        // with tags removed.
        Matcher descriptionMatcher = Pattern.compile("<a href=\".*\" class=\"info-link\">.*?<span class=\"base-info\">(.*?)</span>").matcher(cleanedOnceSource);
        while (descriptionMatcher.find()) {
            descriptionList.add(VideoSearcher.stripHtmlTags(descriptionMatcher.group(1)));
        }
        Matcher dateMatcher = Pattern.compile(".*(.*?)").matcher(cleanedOnceSource);
        while (dateMatcher.find()) {
            releaseDateList.add(dateMatcher.group(1));
        }
        // Cover addresses go through absoluteUrl like the item links.
        Matcher coverMatcher = Pattern.compile("<a href=\".*\" class=\"img\"> <img src=\"(.*)\"> </a>").matcher(cleanedOnceSource);
        while (coverMatcher.find()) {
            coverImageList.add(absoluteUrl(coverMatcher.group(1)));
        }
        // The type is the paragraph text right before the base-info span in the same info-link
        // anchor.
        Matcher typeMatcher = Pattern.compile("<a href=\".*\" class=\"info-link\"> <p>(.*?)<span class=\"base-info\">").matcher(cleanedOnceSource);
        while (typeMatcher.find()) {
            typeList.add(VideoSearcher.stripHtmlTags(typeMatcher.group(1)));
        }
        // The URL list sets the item count; a shorter list yields null for later items, e.g. 4
        // links and 3 covers leave the fourth cover null, and surplus matches are ignored.
        for (int i = 0; i < urlList.size(); i++) {
            String url = urlList.get(i);
            // Positional arguments: description goes into the genre slot, the date into year, and
            // typeList into description.
            items.add(new MediaItem(this.config.getType(), (descriptionList.size() == 0 || i >= descriptionList.size()) ? null : descriptionList.get(i), this.config.getSearchYear(), (releaseDateList.size() == 0 || i >= releaseDateList.size()) ? null : releaseDateList.get(i), this.config.getAltTitle(), (titleList.size() == 0 || i >= titleList.size()) ? null : titleList.get(i), (coverImageList.size() == 0 || i >= coverImageList.size()) ? null : coverImageList.get(i), (typeList.size() == 0 || i >= typeList.size()) ? null : typeList.get(i), this.config.getExcluded(), url));
        }
        titleList.clear();
        urlList.clear();
        coverImageList.clear();
        descriptionList.clear();
        releaseDateList.clear();
        typeList.clear();
        // Called even when no link matched, with an empty list.
        assignNames(items);
    }

    @Override
    protected void onFailure(WebCodeFailure failure) {
    }

    @Override
    protected void onSuccess(WebCodeSuccess result) {
    }


    // Turns a scraped link into an absolute URL based on the page's request URL.
    public String absoluteUrl(String link) {
        String separator = StringDecoder.decode("fA==");
        String url = link;
        // A capture such as href="/play/2" is reduced to the text between the first and last
        // double quote.
        if (url.startsWith("href")) {
            url = url.substring(url.indexOf("\"") + 1, url.lastIndexOf("\""));
        }
        if (!url.startsWith("http")) {
            // Absolute http or https links are kept; a protocol-relative //host/p gains the
            // "http:" scheme.
            if (url.startsWith("//")) {
                url = "http:" + url;
            } else if (!url.contains(separator)) {
                url = this.source.getRequestId();
            } else {
                String targetUrl = this.source.getRequestId();
                if (targetUrl.indexOf(separator, 8) != -1) {
                    targetUrl = targetUrl.substring(0, targetUrl.indexOf(separator, 8));
                }
                url = targetUrl + url;
            }
        }
        // Escaped "\/" sequences are replaced by the decoded separator.
        return url.contains("\\/") ? url.replaceAll("\\\\/", separator) : url;
    }
}
