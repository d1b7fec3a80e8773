package so.nice.pro.Widget.scrape;

import android.content.Context;
import android.content.SharedPreferences;

import okhttp3.FormBody;
import okhttp3.Request;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import so.nice.pro.StringDecoder;
import so.nice.pro.Widget.callback.ListCallback;
import so.nice.pro.Widget.callback.SiteFetchThread;
import so.nice.pro.Widget.callback.VideoSearcher;
import so.nice.pro.Widget.match.TitleMatcher;
import so.nice.pro.Widget.match.VideoTask;
import so.nice.pro.event.WebCodeFailure;
import so.nice.pro.event.WebCodeGetter;
import so.nice.pro.event.WebCodeSuccess;

public class MengmianSearch extends SiteFetchThread {
    static {
        StringDecoder.decode("");
    }
	private final boolean needsFilter;
	private VideoSearcher host;
    private final ListCallback listener;
	private int count;
    private WebCodeGetter sink;
    private int requestCode;
    private MengmianConfig config;

	public MengmianSearch(MengmianConfig config, VideoSearcher host) {
		super(host.getContext());
		this.config = config;
        listener = host;
		this.host = host;
		needsFilter = host.isUseSearchConfig();
	}

    public static String cleanHtml(String html) {
        String r = null;
        try {
            Document result = Jsoup.parseBodyFragment(html);
            Element body = result.body();
            r = body.html();
        } catch (Exception e) {
            e.printStackTrace();
            r = html;
        }
        return r;
    }

	@Override
	protected void fetch(WebCodeGetter sink) {
        this.sink = sink;
        host.onDone();
	}

	@Override
	protected void onFailure(WebCodeFailure e) {
        listener.onDone();
	}

	@Override
	protected void onSuccess(WebCodeSuccess s) {
        int requestCode = s.getRequestCode();
		switch (requestCode) {
            case 1:
            parseToken(s);
            break;
            case 2:
            parseSearchResults(s);
            break;
            default:
        }
	}

    public String getCookie() {
        SharedPreferences preferences = host.getActivity().getSharedPreferences("cookies", 0);
        return preferences.getString("https://www.mengmiandaxia.com", null);
    }

    public void parseToken(WebCodeSuccess res) {
        String regex = "<input type=\"hidden\" name=\"_token\" value=\"(.*?)\">";
        Pattern pattern = Pattern.compile(regex);
        String content = res.getSource();
        Matcher m = pattern.matcher(content);
        if (m.find()) {
            String cookie = m.group(1);
            submitSearch(cookie, getCookie());
            SharedPreferences sharedPreferences = host.getContext().getSharedPreferences("sourceData", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("www.mengmiandaxia.com", cookie);
            editor.apply();
        } else {
            host.onDone();
        }
    }

    public String resolveUrl(String url) {
        if (url.startsWith("href")) {
            url = url.substring(url.indexOf("\"") + 1, url.lastIndexOf("\""));
        }
        if (!url.startsWith("http")) {
            if (url.startsWith("//"))
                url = StringDecoder.decode("") + url;
            else
                url = StringDecoder.decode("") + url;
        }
        if (url.contains("\\\\/")) {
            url = url.replaceAll("\\\\/", "/");
        }
        return url;
    }

    public void parseSearchResults(WebCodeSuccess result) {
        String html = cleanHtml(result.getSource());
        count = 0;
        ArrayList<VideoTask> pages = new ArrayList();
        Pattern titlePattern = Pattern.compile("<h3 class=\"title\"> <a (href=\".*?\")>(.*?)</a> </h3>");
        Pattern yearPattern = Pattern.compile("<span class=\"text-muted\">年份：</span>(.*?)</span>");
        Pattern coverPattern = Pattern.compile("<a class=\"v-thumb stui-vodlist__thumb lazyload\" href=\".*\" title=\".*\"> <img class=\"cover-image\" src=\"(.*?)\" referrerpolicy=\"no-referrer\">");
        List<String> titles = new ArrayList<>();
        List<String> urls = new ArrayList<>();
        List<String> years = new ArrayList<>();
        List<String> covers = new ArrayList<>();
        Matcher titleMatcher = titlePattern.matcher(html);
        while (titleMatcher.find()) {
            String title = titleMatcher.group(1);
            String url = titleMatcher.group(2);
            if (title.contains(".htm") || title.contains("href")) {
                String swap = title;
                title = url;
                url = swap;
            }
            titles.add(title);
            urls.add(resolveUrl(url));
        }
        Matcher yearMatcher = yearPattern.matcher(html);
        while (yearMatcher.find()) {
            years.add(yearMatcher.group(1));
        }
        Matcher coverMatcher = coverPattern.matcher(html);
        while (coverMatcher.find()) {
            covers.add(resolveUrl(coverMatcher.group(1)));
        }
        for (int i = 0; i < titles.size(); i++) {
            String title = titles.get(i);
            String url = urls.get(i);
            String year = null;
            if (years.size() != 0 && i < years.size()) {
                year = years.get(i);
            }
            String cover = null;
            if (covers.size() != 0 && i < covers.size()) {
                cover = covers.get(i);
            }
            pages.add(new MengmianItem(config.getType(), null, config.getSearchYear(), year, config.getAltTitle(), title, cover, "此处替换为更新状态", config.getExcluded(), url));
        }
        if (needsFilter) {
            pages = TitleMatcher.filterMatches(pages, host.isMatchYear(), host.isMatchType());
        }
        for (VideoTask item : pages) {
            count++;
            String key = config.getKey() + (count == 1 ? "" : count);
            if (!host.isNotBlocked(key)) {
                continue;
            }
            item.setMatchKey(key);
            listener.onEntry(item);
        }
        listener.onDone();
    }

    public void submitSearch(String token, String cookie) {
        FormBody.Builder formBuilder = new FormBody.Builder();
        formBuilder.add("_token", token);
        formBuilder.add("wd", config.getKeyword());
        formBuilder.add("submit", "");
        FormBody formBody = formBuilder.build();
        Request.Builder builder = new Request.Builder();
        builder.url("https://www.mengmiandaxia.com/searcch");
        builder.addHeader("cookie", cookie);
        builder.addHeader("user-agent", System.getProperty("http.agent"));
        builder.post(formBody);
        Request request = builder.build();
        sink.fetchRequestWithData(2, request, WebCodeGetter.FetchMode.NET_RETURN, requestCode);
    }

}
