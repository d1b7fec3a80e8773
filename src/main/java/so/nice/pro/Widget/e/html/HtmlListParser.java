package so.nice.pro.Widget.e.html;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;

import so.nice.pro.StringDecoder;
import so.nice.pro.Widget.callback.ItemNamer;
import so.nice.pro.Widget.callback.ParsedPage;
import so.nice.pro.Widget.callback.VideoSearcher;
import so.nice.pro.Widget.match.VideoTask;
import so.nice.pro.event.WebCodeFailure;
import so.nice.pro.event.WebCodeGetter;
import so.nice.pro.event.WebCodeSuccess;

/**
 * Scrapes a fetched page with the regexes from its WebPageConfig and turns each list-URL match
 * into a SearchItem, then hands the batch to assignNames.
 */
public class HtmlListParser extends ItemNamer {
    private final WebPageConfig config2;
    private final WebCodeSuccess source;

    public HtmlListParser(WebCodeSuccess webCodeSuccess, VideoSearcher videoSearcher) {
        // getExtra() must hold a WebPageConfig, which also serves as the ParsedPage; otherwise the
        // cast here or on the next assignment throws ClassCastException.
        super(videoSearcher, (ParsedPage) webCodeSuccess.getExtra());
        this.source = webCodeSuccess;
        this.config2 = (WebPageConfig) webCodeSuccess.getExtra();
    }

    /**
     * Re-serialises the fragment through Jsoup so the regexes see normalised markup. If parsing
     * throws, the raw input is returned unchanged rather than failing the whole scrape.
     */
    public static String cleanHtml(String they) {
        try {
            return Jsoup.parseBodyFragment(they).body().html();
        } catch (Exception e) {
            e.printStackTrace();
            return they;
        }
    }

    @Override
    protected void fetch(WebCodeGetter webCodeGetter) {
        // All patterns run against the normalised HTML, not the raw source, so config regexes must
        // be written for Jsoup's output format.
        String cleanHtml = cleanHtml(source.getSource());
        ArrayList<VideoTask> arrayList = new ArrayList<>();
        ArrayList<String> arrayList2 = new ArrayList<>();
        ArrayList<String> arrayList3 = new ArrayList<>();
        ArrayList<String> arrayList4 = new ArrayList<>();
        ArrayList<String> arrayList5 = new ArrayList<>();
        ArrayList<String> arrayList6 = new ArrayList<>();
        ArrayList<String> arrayList7 = new ArrayList<>();
        // Each configured pattern must have at least one capture group, because group(1) is read
        // on every match; a pattern without one throws IndexOutOfBoundsException.
        Matcher matcher = Pattern.compile(this.config2.getSearchNameRegex()).matcher(cleanHtml);
        while (matcher.find()) {
            arrayList2.add(VideoSearcher.stripHtmlTags(matcher.group(1)));
        }
        // The list-URL matches decide how many items are built. Matches from every other pattern
        // are paired with them by index only.
        Matcher matcher2 = Pattern.compile(this.config2.getSearchUrlRegex()).matcher(cleanHtml);
        while (matcher2.find()) {
            arrayList3.add(absoluteUrl(matcher2.group(1)));
        }
        // The optional patterns are skipped when null or empty, leaving their list empty so every
        // item gets null for that field.
        if (!TextUtils.isEmpty(this.config2.getSearchTypeRegex())) {
            Matcher matcher3 = Pattern.compile(this.config2.getSearchTypeRegex()).matcher(cleanHtml);
            while (matcher3.find()) {
                arrayList4.add(VideoSearcher.stripHtmlTags(matcher3.group(1)));
            }
        }
        if (!TextUtils.isEmpty(this.config2.getSearchYearRegex())) {
            Matcher matcher4 = Pattern.compile(this.config2.getSearchYearRegex()).matcher(cleanHtml);
            while (matcher4.find()) {
                arrayList5.add(VideoSearcher.stripHtmlTags(matcher4.group(1)));
            }
        }
        if (!TextUtils.isEmpty(this.config2.getSearchPictureRegex())) {
            Matcher matcher5 = Pattern.compile(this.config2.getSearchPictureRegex()).matcher(cleanHtml);
            while (matcher5.find()) {
                arrayList6.add(absoluteUrl(matcher5.group(1)));
            }
        }
        if (!TextUtils.isEmpty(this.config2.getSearchStateRegex())) {
            Matcher matcher6 = Pattern.compile(this.config2.getSearchStateRegex()).matcher(cleanHtml);
            while (matcher6.find()) {
                arrayList7.add(VideoSearcher.stripHtmlTags(matcher6.group(1)));
            }
        }
        // Fields are aligned purely by position. If a pattern matches fewer times than the URL
        // pattern, the trailing items get null; for example, 5 URLs and 3 titles give null titles
        // for items 3 and 4. Extra matches beyond the URL count are dropped.
        for (int i = 0; i < arrayList3.size(); i++) {
            String str = arrayList3.get(i);
            arrayList.add(new SearchItem(this.config2.getType(), (arrayList4.size() == 0 || i >= arrayList4.size()) ? null : arrayList4.get(i), this.config2.getSeason(), (arrayList5.size() == 0 || i >= arrayList5.size()) ? null : arrayList5.get(i), this.config2.getAltTitle(), (arrayList2.size() == 0 || i >= arrayList2.size()) ? null : arrayList2.get(i), (arrayList6.size() == 0 || i >= arrayList6.size()) ? null : arrayList6.get(i), (arrayList7.size() == 0 || i >= arrayList7.size()) ? null : arrayList7.get(i), this.config2.getExcluded(), str));
        }
        // The temporary lists are cleared once the items are built; only arrayList is passed on.
        arrayList2.clear();
        arrayList3.clear();
        arrayList6.clear();
        arrayList4.clear();
        arrayList5.clear();
        arrayList7.clear();
        assignNames(arrayList);
    }

    @Override
    protected void onFailure(WebCodeFailure webCodeFailure) {
    }

    @Override
    protected void onSuccess(WebCodeSuccess webCodeSuccess) {
    }

    // Turns a scraped link into an absolute URL based on the page's request URL.
    public String absoluteUrl(String url) {
        String decode = StringDecoder.decode("fA==");
        if (url.startsWith("href")) {
            url = url.substring(url.indexOf("\"") + 1, url.lastIndexOf("\""));
        }
        if (!url.startsWith("http")) {
            if (url.startsWith("//")) {
                url = "http:" + url;
            } else if (!url.contains(decode)) {
                url = source.getRequestId();
            } else {
                String requestId = source.getRequestId();
                if (requestId.indexOf(decode, 8) != -1) {
                    requestId = requestId.substring(0, requestId.indexOf(decode, 8));
                }
                url = requestId + url;
            }
        }
        // JSON-style escaped slashes ("\/") are rewritten with the decoded separator string.
        return url.contains("\\/") ? url.replaceAll("\\\\/", decode) : url;
    }
}
