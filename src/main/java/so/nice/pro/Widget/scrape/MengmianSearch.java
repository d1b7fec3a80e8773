package so.nice.pro.Widget.scrape;

import android.content.SharedPreferences;

import okhttp3.Request;

import java.util.LinkedHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import so.nice.pro.StringDecoder;
import so.nice.pro.Widget.callback.ParsedPage;
import so.nice.pro.Widget.callback.ResultListener;
import so.nice.pro.Widget.callback.SearchResult;
import so.nice.pro.Widget.callback.SiteFetchThread;
import so.nice.pro.Widget.callback.VideoSearcher;
import so.nice.pro.Widget.e.html.HtmlListParser;
import so.nice.pro.event.WebCodeFailure;
import so.nice.pro.event.WebCodeGetter;
import so.nice.pro.event.WebCodeSuccess;

public class MengmianSearch extends SiteFetchThread {
	private final VideoSearcher host;
	private final MengmianItem page;
	private final ResultListener callback;

    public MengmianSearch(VideoSearcher host, MengmianItem page, ResultListener callback) {
		super(host.getContext());
		this.host = host;
		this.page = page;
        this.callback = callback;
	}

    @Override
    protected void fetch(WebCodeGetter sink) {
        Request.Builder bulider = new Request.Builder();
        bulider.url(page.getUrl());
        bulider.addHeader("cookie", "recente=%5B%5D; " + getCookie());
        bulider.addHeader("user-agent", System.getProperty("http.agent"));
        bulider.get();
        sink.fetchRequestDefault(bulider.build());
    }

    @Override
    protected void onFailure(WebCodeFailure e) {
        host.postError(callback, e.getException());
    }

    @Override
    protected void onSuccess(WebCodeSuccess res) {
        ParsedPage session = (SiteSession) host.findSite(page.getMatchKey());
        String result = HtmlListParser.cleanHtml(res.getSource());
        if (result.contains("<div class=\"tab-pane fade in clearfix")) {
            String[] lines = result.split("<div class=\"tab-pane fade in clearfix");
            // only a single weiyun tab: report no result
            if (lines[1].contains("weiyun") && lines.length <= 2) {
                host.postRunnable(callback);
                return;
            }
            LinkedHashMap<String, String> urls = new LinkedHashMap();
            Pattern url = Pattern.compile("<li> ?<a (href=\".*/play/\\d+/\\d+.*\")>(.*?)</a> ?</li>");
            Matcher surl = url.matcher(result);
            while (surl.find()) {
                String k = surl.group(1);
                String v = surl.group(2);
                if (k.contains(".html") || k.contains("href")) {
                    String c = k;
                    k = v;
                    v = c;
                }
                k = k.replaceAll("</?.*?>", "");
                k = VideoSearcher.processString(k);
                urls.put(k, resolveUrl(v));
            }
            if (urls.size() != 0) {
                SearchResult ret = new SearchResult(session.getSourceType(), page.getMatchKey(), urls, session.getDetail());
                host.postResult(callback, ret);
                return;
            }
        }
        host.postRunnable(callback);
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
                String w = page.getUrl();
                w = w.substring(0, w.indexOf(StringDecoder.decode("fA=="), 8));
                url = w + url;
            }
        }
        if (url.contains("\\\\/")) {
            url = url.replaceAll("\\\\/", StringDecoder.decode("fA=="));
        }
        return url;
    }
}
