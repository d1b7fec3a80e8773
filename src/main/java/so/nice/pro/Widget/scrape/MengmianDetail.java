package so.nice.pro.Widget.scrape;

import android.content.SharedPreferences;

import okhttp3.Request;

import java.util.LinkedHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import so.nice.pro.StringDecoder;
import so.nice.pro.Widget.callback.SiteConfig;
import so.nice.pro.Widget.callback.ResultListener;
import so.nice.pro.Widget.callback.SearchResult;
import so.nice.pro.Widget.callback.SiteFetchThread;
import so.nice.pro.Widget.callback.VideoSearcher;
import so.nice.pro.Widget.e.html.HtmlListParser;
import so.nice.pro.event.WebCodeFailure;
import so.nice.pro.event.WebCodeGetter;
import so.nice.pro.event.WebCodeSuccess;

public class MengmianDetail extends SiteFetchThread {
	private final VideoSearcher host;
	private final MengmianItem item;
	private final ResultListener callback;

    public MengmianDetail(VideoSearcher host, MengmianItem item, ResultListener callback) {
		super(host.getContext());
		this.host = host;
		this.item = item;
        this.callback = callback;
	}

    @Override
    protected void fetch(WebCodeGetter sink) {
        Request.Builder builder = new Request.Builder();
        builder.url(item.getUrl());
        builder.addHeader("cookie", "recente=%5B%5D; " + getCookie());
        builder.addHeader("user-agent", System.getProperty("http.agent"));
        builder.get();
        sink.fetchRequestDefault(builder.build());
    }

    @Override
    protected void onFailure(WebCodeFailure e) {
        host.postError(callback, e.getException());
    }

    @Override
    protected void onSuccess(WebCodeSuccess res) {
        SiteConfig site = host.findSite(item.getMatchKey());
        String result = HtmlListParser.cleanHtml(res.getSource());
        if (result.contains("<div class=\"tab-pane fade in clearfix")) {
            String[] lines = result.split("<div class=\"tab-pane fade in clearfix");
            // only a single weiyun tab: report no result
            if (lines[1].contains("weiyun") && lines.length <= 2) {
                host.postFinish(callback);
                return;
            }
            LinkedHashMap<String, String> urls = new LinkedHashMap();
            Pattern pattern = Pattern.compile("<li> ?<a (href=\".*/play/\\d+/\\d+.*\")>(.*?)</a> ?</li>");
            Matcher matcher = pattern.matcher(result);
            while (matcher.find()) {
                String name = matcher.group(1);
                String url = matcher.group(2);
                if (name.contains(".html") || name.contains("href")) {
                    String swap = name;
                    name = url;
                    url = swap;
                }
                name = name.replaceAll("</?.*?>", "");
                name = VideoSearcher.processString(name);
                urls.put(name, resolveUrl(url));
            }
            if (urls.size() != 0) {
                host.postResult(callback, new SearchResult(site.getSourceType(), item.getMatchKey(), urls, site.getPlayType()));
                return;
            }
        }
        host.postFinish(callback);
    }

    public String getCookie() {
        SharedPreferences preferences = host.getActivity().getSharedPreferences("cookies", 0);
        return preferences.getString("https://www.mengmiandaxia.com", null);
    }

    public String resolveUrl(String url) {
        if (url.startsWith("href")) {
            url = url.substring(url.indexOf("\"") + 1, url.lastIndexOf("\""));
        }
        if (!url.startsWith("http")) {
            if (url.startsWith("//"))
                url = "http:" + url;
            else {
                String base = item.getUrl();
                base = base.substring(0, base.indexOf(StringDecoder.decode("fA=="), 8));
                url = base + url;
            }
        }
        if (url.contains("\\\\/")) {
            url = url.replaceAll("\\\\/", StringDecoder.decode("fA=="));
        }
        return url;
    }
}
