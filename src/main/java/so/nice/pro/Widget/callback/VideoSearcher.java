package so.nice.pro.Widget.callback;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import lib.codec.base64.Base64Util;

import so.nice.pro.APPAplication;
import so.nice.pro.StringDecoder;
import so.nice.pro.event.WebCodeFailure;
import so.nice.pro.event.WebCodeGetter;
import so.nice.pro.event.WebCodeSuccess;
import so.nice.pro.event.WebViewCodeGetter;
import so.nice.pro.util.HttpUtils;
import so.nice.pro.util.NetworkUtil;
import so.nice.pro.util.TextSanitizer;
import so.nice.pro.http.base64.CryptoUtil;
import so.nice.pro.Widget.api.Kunyu77Item;
import so.nice.pro.Widget.api.Kunyu77Playlist;
import so.nice.pro.Widget.api.Kunyu77Search;
import so.nice.pro.Widget.api.SearchRequest;
import so.nice.pro.Widget.api.Tyun77Parse;
import so.nice.pro.Widget.e.html.HtmlListParser;
import so.nice.pro.Widget.e.html.RealUrlFetcher;
import so.nice.pro.Widget.e.html.SearchItem;
import so.nice.pro.Widget.e.html.WebPageConfig;
import so.nice.pro.Widget.e.html.WebPageFetcher;
import so.nice.pro.Widget.callback.loader.GaoqingDetailLoader;
import so.nice.pro.Widget.callback.loader.ParsedPlaylist;
import so.nice.pro.Widget.callback.loader.ResolveUrlLoader;
import so.nice.pro.Widget.callback.loader.SourceConfig;
import so.nice.pro.Widget.macCms.ListLoader;
import so.nice.pro.Widget.macCms.ParseConfig;
import so.nice.pro.Widget.macCms.PlayItem;
import so.nice.pro.Widget.macCms.RealUrlLoader;
import so.nice.pro.Widget.macCms.SourceResolver;
import so.nice.pro.Widget.meitian.MeiTianConfig;
import so.nice.pro.Widget.meitian.DetailLoader;
import so.nice.pro.Widget.meitian.JiexiLoader;
import so.nice.pro.Widget.meitian.MeiTianItem;
import so.nice.pro.Widget.meitian.SearchLoader;
import so.nice.pro.Widget.e.scrape.EpisodeParser;
import so.nice.pro.Widget.e.scrape.RealUrlResolver;
import so.nice.pro.Widget.e.scrape.ScrapeSiteConfig;
import so.nice.pro.Widget.e.scrape.MediaItem;
import so.nice.pro.Widget.e.scrape.SearchParser;
import so.nice.pro.Widget.callback.sniff.SniffedSource;
import so.nice.pro.Widget.callback.sniff.RedirectResolver;
import so.nice.pro.Widget.data.JsonArrayCallback;
import so.nice.pro.Widget.data.JsonObjectCallback;
import so.nice.pro.Widget.data.repo.SubscribeManager;
import so.nice.pro.Widget.match.VideoTask;
import so.nice.pro.Widget.scrape.MengmianConfig;
import so.nice.pro.Widget.scrape.MengmianDetail;
import so.nice.pro.Widget.scrape.MengmianItem;
import so.nice.pro.Widget.scrape.MengmianSearch;

public class VideoSearcher implements ListCallback {

    private String title, type, year;
    private boolean useSearchConfig;
    private JSONObject searchConfig;
    private ItemCallback callback;
    private String excludedNames, includedNames;
    private HashMap<String, SiteConfig> sourceMap;
    private ArrayList<SiteFetchThread> tasks;
    private SiteFetchThread currentTask;
    private Activity activity;
    private WebCodeGetter loader;
    private SubscribeManager configStore;
    //未完成的站点任务数
    private int pendingCount = 0;

    private static final String TAG = VideoSearcher.class.getSimpleName();

    public VideoSearcher(Activity activity, boolean useSearchConfig, ItemCallback callback) {
        this(activity, null, null, null, useSearchConfig, callback);
    }

    public VideoSearcher(Activity activity, String title, String type, String year, boolean useSearchConfig, ItemCallback callback) {
        this.activity = activity;
        this.title = title;
        this.type = type;
        this.year = year;
        this.useSearchConfig = useSearchConfig;
        this.callback = callback;
        init();
    }

    //取消所有任务线程，重建任务列表
    public void clearTasks() {
        if (tasks == null) {
            tasks = new ArrayList<>();
        } else {
            for (SiteFetchThread task : tasks) {
                task.cancelFetch();
            }
            tasks = new ArrayList<>();
            pendingCount = 0;
        }
    }

    public boolean isUseSearchConfig() {
        return useSearchConfig;
    }

    public boolean isMatchType() {
        SharedPreferences preferences = getContext().getSharedPreferences("setting", Context.MODE_PRIVATE);
        return preferences.getBoolean("matchType", true);
    }

    public boolean isMatchYear() {
        SharedPreferences preferences = getContext().getSharedPreferences("setting", Context.MODE_PRIVATE);
        return preferences.getBoolean("matchYear", true);
    }

    //注销事件总线，释放配置管理器，清除任务
    public void release(){
        EventBus.getDefault().unregister(this);
        configStore.unregister();
        clearTasks();
    }

    //获取Activity
    public Activity getActivity() {
        return activity;
    }

    //获取应用上下文
    public Context getContext() {
        return activity.getApplicationContext();
    }

    //在主线程回调完成
    public void postFinish(ResultListener listener) {
        getActivity().runOnUiThread(listener::onFinish);
    }

    //在主线程回调错误
    public void postError(ResultListener listener, Exception e) {
        getActivity().runOnUiThread(() -> listener.onError(e));
    }

    //在主线程回调结果
    public void postResult(ResultListener listener, SearchResult link) {
        getActivity().runOnUiThread(() -> listener.onResult(link));
    }

    //重新加载配置并重新获取配置管理器
    public void reloadConfig() {
        configStore.reloadWith(true);
        configStore = SubscribeManager.getInstance(getContext().getApplicationContext());
    }

    //根据搜索配置创建各站点的解析配置并启动搜索
    public void parseConfigs(JSONArray matchArray) {
        if (matchArray.length() == 0) {
            callback.onReady();
        }
        try {
            if (sourceMap != null) {
                sourceMap.clear();
            } else {
                sourceMap = new HashMap<>();
            }
            for (int i = 0; i < matchArray.length(); i++) {
                JSONObject jsonObject = matchArray.getJSONObject(i);
                String sourceType = jsonObject.getString("configType");
                String key = jsonObject.getString("configName");
                String playType = jsonObject.has(StringDecoder.decode("")) ? jsonObject.getString(StringDecoder.decode("")) : "unknown";
                String searchUrl = getDecryptedString(jsonObject, "searchUrl");
                String excludeRegex = getDecryptedString(jsonObject, "sniffExcludeRegex");
                String targetRegex = getDecryptedString(jsonObject, "sniffTargetRegex");
                String targetExtensions = getDecryptedString(jsonObject, "sniffTargetExtensions");
                int delayValue = jsonObject.has(StringDecoder.decode("")) ? jsonObject.optInt(StringDecoder.decode("")) : 0;
                SiteConfig parseConfig;
                SearchTerms searchTerms = getSearchTerms(key);
                if (searchTerms != null) {
                    pendingCount++;
                    switch (sourceType) {
                        case "NanguaSeries":
                            SourceConfig config = new SourceConfig(sourceType, key, searchTerms.getTitle(), searchTerms.getType(), searchTerms.getYear(), excludedNames, StringDecoder.decode(""), targetRegex, targetExtensions, excludeRegex, delayValue, searchTerms.getSearchWord(), searchUrl);
                            sourceMap.put(config.getKey(), config);
                            addTask(new SearchLoader(config, this));
                            parseConfig = null;
                            break;
                        case "WebPage":
                            parseConfig = new WebPageConfig(sourceType, key, searchTerms.getTitle(), searchTerms.getType(), searchTerms.getYear(), excludedNames, playType, targetRegex, targetExtensions, excludeRegex, delayValue, getDecryptedString(jsonObject, "searchNameRegex"), getDecryptedString(jsonObject, "searchUrlRegex"), getDecryptedString(jsonObject, "searchPictureRegex"), getDecryptedString(jsonObject, "searchTypeRegex"), getDecryptedString(jsonObject, "searchYearRegex"), getDecryptedString(jsonObject, "searchStateRegex"), getDecryptedString(jsonObject, "itemUrl"), getDecryptedString(jsonObject, "itemRangeRegex"), getDecryptedString(jsonObject, "itemSkipRegex"), getDecryptedString(jsonObject, "itemNameRegex"), getDecryptedString(jsonObject, "itemUrlRegex"), getDecryptedString(jsonObject, StringDecoder.decode("")), getDecryptedString(jsonObject, StringDecoder.decode("")), getDecryptedString(jsonObject, StringDecoder.decode("")), getDecryptedString(jsonObject, StringDecoder.decode("")), getDecryptedString(jsonObject, StringDecoder.decode("")));
                            break;
                        case "Analysis360":
                            parseConfig = new ScrapeSiteConfig(sourceType, key, searchTerms.getTitle(), searchTerms.getType(), searchTerms.getYear(), excludedNames, playType, targetRegex, targetExtensions, excludeRegex, delayValue, getDecryptedString(jsonObject, StringDecoder.decode("")), getDecryptedString(jsonObject, StringDecoder.decode("")), getDecryptedString(jsonObject, StringDecoder.decode("")), getDecryptedString(jsonObject, StringDecoder.decode("")), getDecryptedString(jsonObject, StringDecoder.decode("")));
                            break;
                        case "Kuyun77":
                            parseConfig = new SearchRequest(sourceType, key, searchTerms.getTitle(), searchTerms.getType(), searchTerms.getYear(), excludedNames, StringDecoder.decode(""), targetRegex, targetExtensions, excludeRegex, delayValue, searchTerms.getSearchWord());
                            sourceMap.put(parseConfig.getKey(), parseConfig);
                            addTask(new Kunyu77Search((SearchRequest) parseConfig, this));
                            parseConfig = null;
                            break;
                        case "Gaoqing":
                            parseConfig = new SourceConfig(sourceType, key, searchTerms.getTitle(), searchTerms.getType(), searchTerms.getYear(), excludedNames, StringDecoder.decode(""), targetRegex, targetExtensions, excludeRegex, delayValue, searchTerms.getSearchWord(), Base64Util.decode(searchUrl));
                            sourceMap.put(parseConfig.getKey(), parseConfig);
                            addTask(new SearchLoader((SourceConfig) parseConfig, this));
                            parseConfig = null;
                            break;
                        case "FeiYu":
                            parseConfig = new SourceConfig(sourceType, key, searchTerms.getTitle(), searchTerms.getType(), searchTerms.getYear(), excludedNames, StringDecoder.decode(""), targetRegex, targetExtensions, excludeRegex, delayValue, searchTerms.getSearchWord(), Base64Util.decode(searchUrl));
                            sourceMap.put(parseConfig.getKey(), parseConfig);
                            addTask(new SearchLoader((SourceConfig) parseConfig, this));
                            parseConfig = null;
                            break;
                        case "MacCMS":
                            parseConfig = new ParseConfig(sourceType, key, searchTerms.getTitle(), searchTerms.getType(), searchTerms.getYear(), excludedNames, playType, targetRegex, targetExtensions, excludeRegex, delayValue, getStringOrDefault(jsonObject, ParseConfig.categoryKeys, "jsonArray"), getStringOrDefault(jsonObject, ParseConfig.categoryKeys, "vodTypeId"), getStringOrDefault(jsonObject, ParseConfig.categoryKeys, "vodTypeName"), getStringOrDefault(jsonObject, ParseConfig.categoryKeys, "vodYear"), getStringOrDefault(jsonObject, ParseConfig.categoryKeys, "vodName"), getStringOrDefault(jsonObject, ParseConfig.categoryKeys, "vodPicture"), getStringOrDefault(jsonObject, ParseConfig.categoryKeys, "vodSource"), getStringOrDefault(jsonObject, ParseConfig.categoryKeys, "vodState"), getStringOrDefault(jsonObject, ParseConfig.categoryKeys, "vodUrls"), getStringOrDefault(jsonObject, ParseConfig.categoryKeys, "splitSourceRegex"), jsonObject.getString("matchSource"), getStringOrDefault(jsonObject, ParseConfig.categoryKeys, "splitItemRegex"), getStringOrDefault(jsonObject, ParseConfig.categoryKeys, "splitNameAndUrlRegex"), getDecryptedString(jsonObject, StringDecoder.decode("")), getDecryptedString(jsonObject, StringDecoder.decode("")), getDecryptedString(jsonObject, StringDecoder.decode("")));
                            break;
                        case "MeiMei":
                            parseConfig = new MeiTianConfig(sourceType, key, searchTerms.getTitle(), searchTerms.getType(), searchTerms.getYear(), excludedNames, StringDecoder.decode(""), targetRegex, targetExtensions, excludeRegex, delayValue, searchTerms.getSearchWord());
                            sourceMap.put(parseConfig.getKey(), parseConfig);
                            addTask(new SearchLoader((MeiTianConfig) parseConfig, this));
                            parseConfig = null;
                            break;
                        case "HDWebPage":
                            parseConfig = new MengmianConfig(sourceType, key, searchTerms.getTitle(), searchTerms.getType(), searchTerms.getYear(), excludedNames, playType, targetRegex, targetExtensions, excludeRegex, delayValue, searchTerms.getSearchWord());
                            sourceMap.put(key, parseConfig);
                            addTask(new MengmianSearch((MengmianConfig) parseConfig, this));
                            parseConfig = null;
                            break;
                        default:
                            if (sourceType.equals(StringDecoder.decode(""))) {
                                parseConfig = new WebPageConfig(sourceType, key, searchTerms.getTitle(), searchTerms.getType(), searchTerms.getYear(), excludedNames, playType, targetRegex, targetExtensions, excludeRegex, delayValue, getDecryptedString(jsonObject, "searchNameRegex"), getDecryptedString(jsonObject, "searchUrlRegex"), getDecryptedString(jsonObject, "searchPictureRegex"), getDecryptedString(jsonObject, "searchTypeRegex"), getDecryptedString(jsonObject, "searchYearRegex"), getDecryptedString(jsonObject, "searchStateRegex"), getDecryptedString(jsonObject, "itemUrl"), getDecryptedString(jsonObject, "itemRangeRegex"), getDecryptedString(jsonObject, "itemSkipRegex"), getDecryptedString(jsonObject, "itemNameRegex"), getDecryptedString(jsonObject, "itemUrlRegex"), getDecryptedString(jsonObject, StringDecoder.decode("")), getDecryptedString(jsonObject, StringDecoder.decode("")), getDecryptedString(jsonObject, StringDecoder.decode("")), getDecryptedString(jsonObject, StringDecoder.decode("")), getDecryptedString(jsonObject, StringDecoder.decode("")));
                            } else {
                                pendingCount--;
                                parseConfig = null;
                            }
                    }
                    if (parseConfig != null) {
                        if (searchUrl != null) {
                            sourceMap.put(parseConfig.getKey(), parseConfig);
                            //替换搜索地址中的关键词占位符
                            searchUrl = searchUrl.replace("{SearchWord}", URLEncoder.encode(searchTerms.getSearchWord(), "utf-8"));
                            searchUrl = searchUrl.replace("{SearchWordGB2312}", URLEncoder.encode(searchTerms.getSearchWord(), "gb2312"));
                            searchUrl = searchUrl.replace("{SearchWordGBK}", URLEncoder.encode(searchTerms.getSearchWord(), "gbk"));
                            searchUrl = searchUrl.replace("{SearchWordNoEncryption}", searchTerms.getSearchWord());
                            searchUrl = replacePlaceholders(getContext(), searchUrl);
                            if (sourceType.equals(StringDecoder.decode(""))) {
                                new WebViewCodeGetter(getActivity(), this, 0, searchUrl, parseConfig, delayValue);
                            } else {
                                loader.enqueueUrl(0, searchUrl, WebCodeGetter.FetchMode.NET_RETURN, parseConfig, delayValue);
                            }
                        } else {
                            pendingCount--;
                        }
                    }
                }
            }
            //没有站点在搜索时(全部隐藏、类型未知或无搜索地址)直接通知完成
            if (matchArray.length() > 0 && pendingCount <= 0) {
                notifyFinished();
            }
        } catch (JSONException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    //一个任务结束，全部结束后通知完成并清除任务
    public void onTaskFinished() {
        pendingCount--;
        if (pendingCount <= 0) {
            activity.runOnUiThread(() -> notifyFinished());
            clearTasks();
        }
    }

    //保存搜索配置并请求站点配置列表
    public void loadSearchConfig(JSONObject configObject) {
        searchConfig = configObject;
        configStore.requestData("searchConfig", new JsonArrayCallback() {
            @Override
            public void onError(String error) {
                Toast.makeText(activity.getApplicationContext(), error, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(JSONArray matchArray) {
                parseConfigs(matchArray);
            }
        });
    }

    //根据站点类型创建解析网页源码的任务
    public void startWebCode(WebCodeSuccess success) {
        SiteFetchThread fetchThread = null;
        SiteConfig siteConfig = (SiteConfig) success.getExtra();
        String siteType = siteConfig.getSourceType();
        switch (siteType) {
            case "WebPage":
            case "WebPage2":
                fetchThread = new HtmlListParser(success, this);
                break;
            case "Analysis360":
                fetchThread = new SearchParser(success, this);
                break;
            case "MacCMS":
                fetchThread = new ListLoader(success, this);
        }
        if (fetchThread != null) {
            addTask(fetchThread);
        }
    }

    //通知搜索完成
    private void notifyFinished() {
        callback.onReady();
    }

    public void setYear(String year) {
        this.year = year;
    }

    //清除任务并重新加载搜索管理配置
    public void restart() {
        clearTasks();
        loadSearchManager();
    }

    @Override
    public void onDone() {
        onTaskFinished();
    }

    //设置片名，清除所有任务，加载搜索管理配置
    public void setTitle(String title) {
        this.title = title;
        clearTasks();
        loadSearchManager();
    }

    @Override
    public void onEntry(VideoTask task) {
        activity.runOnUiThread(() -> deliverResult(task));
    }

    //判断站点是否允许显示（先查白名单，再查黑名单）
    public boolean isNotBlocked(String name) {
        if (includedNames != null) {
            String keyword = name.matches(".*\\d+") ? name.replaceAll("\\d*", "").trim() : name;
            for (String siteName : splitByRegex(includedNames, StringDecoder.decode(""))) {
                if (siteName.contains(keyword)) {
                    if (siteName.equals(name)) {
                        return true;
                    } else {
                        return false;
                    }
                }
            }
        }
        if (excludedNames != null) {
            String[] excluded = splitByRegex(excludedNames, StringDecoder.decode(""));
            for (String searchKey : excluded) {
                if (searchKey.equals(name)) {
                    return false;
                }
            }
        }
        return true;
    }

    //在主线程显示提示
    public void showMessage(String message) {
        activity.runOnUiThread(() -> showToast(message));
    }

    //Toast提示
    private void showToast(String msg) {
        Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
    }

    //添加任务并启动
    public void addTask(SiteFetchThread thread) {
        if (tasks != null) {
            tasks.add(thread);
            thread.start();
        }
    }

    //把结果交给回调
    private void deliverResult(VideoTask link) {
        callback.onItem(link);
    }

    //请求搜索管理配置，读取当前分类的黑名单和白名单
    public void loadSearchManager() {
        configStore.requestData("searchManager", new JsonObjectCallback() {
            @Override
            public void onError(String error) {
                Toast.makeText(activity.getApplicationContext(), error, Toast.LENGTH_SHORT).show();
            }
            @Override
            public void onSuccess(JSONObject object) {
                excludedNames = null;
                includedNames = null;
                String key = title + "@" + type + "@" + year;
                if (object.has(key)) {
                    JSONObject jsonObject = null;
                    try {
                        jsonObject = object.getJSONObject(key);
                        if (jsonObject.has(StringDecoder.decode(""))) {
                            excludedNames = jsonObject.getString(StringDecoder.decode(""));
                        }
                        if (jsonObject.has(StringDecoder.decode(""))) {
                            includedNames = jsonObject.getString(StringDecoder.decode(""));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                loadSearchConfig(object);
            }
        });
    }

    //取消当前任务，按站点类型启动详情解析任务
    public void startSearch(VideoTask item, ResultListener listener) {
        if (currentTask != null && currentTask.isAlive()) {
            currentTask.cancelFetch();
        }
        if (item instanceof SniffedSource) {
            listener.onResult(((SniffedSource) item).getResult());
            return;
        }
        SiteConfig siteConfig = findSite(item.getMatchKey());
        String sourceType = siteConfig.getSourceType();
        switch (sourceType) {
            case "WebPage":
            case "WebPage2":
                currentTask = new WebPageFetcher(this, (SearchItem) item, listener);
                break;
            case "Analysis360":
                currentTask = new EpisodeParser(this, (MediaItem) item, listener);
                break;
            case "Gaoqing":
                currentTask = new GaoqingDetailLoader(this, (MeiTianItem) item, listener);
                break;
            case "Kuyun77":
                currentTask = new Kunyu77Playlist(this, (Kunyu77Item) item, listener);
                break;
            case "FeiYu":
                currentTask = new DetailLoader(this, (MeiTianItem) item, listener);
                break;
            case "NanguaSeries":
                currentTask = new DetailLoader(this, (MeiTianItem) item, listener);
                break;
            case "MeiMei":
                currentTask = new DetailLoader(this, (MeiTianItem) item, listener);
                break;
            case "MacCMS":
                new SourceResolver(this, (PlayItem) item, listener);
                return;
            case "HDWebPage":
                currentTask = new MengmianDetail(this, (MengmianItem) item, listener);
                break;
        }
        //启动当前任务
        if (currentTask != null) {
            currentTask.start();
        }
    }

    //解析播放地址，需要时启动线程获取真实地址
    public void resolvePlayUrl(VideoTask item, SearchResult link, String url, ValueListener listener) {
        String sourceType = link.getSourceType();
        switch (sourceType) {
            case "Gaoqing":
                ParsedPlaylist playlist = (ParsedPlaylist) link;
                if (!playlist.isDirect()) {
                    showMessage(StringDecoder.decode(""));
                    new ResolveUrlLoader(link, url, this, listener).start();
                    return;
                }
                break;
            case "Kuyun77":
                if (url.endsWith(".html") || url.endsWith(".htm")) {
                    showMessage(StringDecoder.decode(""));
                    new Tyun77Parse(link, url, this, listener).start();
                    return;
                }
                break;
            case "MeiMei":
                showMessage(StringDecoder.decode(""));
                new JiexiLoader(url, this, listener).start();
                return;
            case "MacCMS":
                ParseConfig parseConfig = (ParseConfig) findSite(link.getMatchKey());
                if (parseConfig.getTemplateUrl() != null) {
                    if (parseConfig.getRealUrlRegex() != null) {
                        showMessage(StringDecoder.decode(""));
                        new RealUrlLoader(parseConfig,url, this, listener).start();
                    } else {
                        String templateUrl = parseConfig.getTemplateUrl();
                        url = templateUrl.replace(StringDecoder.decode(""), url);
                        listener.onValue(replacePlaceholders(getContext(), url),null);
                    }
                    return;
                }
                break;
            case "NanguaSeries":
                showMessage(StringDecoder.decode(""));
                new ResolveUrlLoader(link, url, this, listener).start();
                return;
            case "WebPage":
            case "WebPage2":
                WebPageConfig webPageConfig = (WebPageConfig) findSite(link.getMatchKey());
                if(webPageConfig.getTemplateUrl() != null) {
                    if(webPageConfig.getRealUrlRegex() != null) {
                        showMessage(StringDecoder.decode(""));
                        new RealUrlFetcher(webPageConfig, url, this, listener).start();
                    }else{
                        String templateUrl =  webPageConfig.getTemplateUrl();
                        templateUrl = templateUrl.replace(StringDecoder.decode(""), ((SearchItem )item).getKeyword());
                        templateUrl = templateUrl.replace(StringDecoder.decode(""), url);
                        templateUrl = replacePlaceholders(getContext(), templateUrl);
                        listener.onValue(templateUrl,null);
                    }
                    return;
                }
                break;
            case "Analysis360":
                ScrapeSiteConfig scrapeConfig = (ScrapeSiteConfig) findSite(link.getMatchKey());
                if(scrapeConfig.getTemplateUrl() != null) {
                    if(scrapeConfig.getRealUrlRegex() != null) {
                        showMessage(StringDecoder.decode(""));
                        new RealUrlResolver(scrapeConfig, url, this, listener).start();
                    }else{
                        String templateUrl =  scrapeConfig.getTemplateUrl();
                        templateUrl = templateUrl.replace(StringDecoder.decode(""), ((MediaItem)item).getUrl());
                        templateUrl = templateUrl.replace(StringDecoder.decode(""), url);
                        templateUrl = replacePlaceholders(getContext(), templateUrl);
                        listener.onValue(templateUrl,null);
                    }
                    return;
                }
                break;
            case "Sniffer":
                if(url.contains("wapv.sogou.com/play?query=")){
                    showMessage(StringDecoder.decode(""));
                    new RedirectResolver(url, this, listener).start();
                    return;
                }
                break;
        }
        listener.onValue(url,null);
    }

    //按站点名查找配置（找不到时逐个去掉名称末尾的数字）
    public SiteConfig findSite(String key) {
        while (!sourceMap.containsKey(key) && key.matches(".*\\d")) {
            key = key.substring(0, key.length() - 1);
        }
        return sourceMap.get(key);
    }

    //获取站点的搜索信息，可被搜索配置隐藏、替换或固定
    public SearchTerms getSearchTerms(String configName) throws JSONException {
        if (!useSearchConfig) {
            return new SearchTerms(title, type, year, title);
        }
        String key = title + "@" + type + "@" + year;
        SearchTerms searchTerms = null;
        if (searchConfig.has(key)) {
            JSONObject siteList = searchConfig.getJSONObject(key);
            if (siteList.has("hide")) {
                String[] hideNames = splitByRegex(siteList.getString("hide"), "@");
                for (String hideName : hideNames) {
                    if (hideName.equals(configName)) {
                        return null;
                    }
                }
            }
            if (siteList.has(configName)) {
                siteList = siteList.getJSONObject(configName);
            }
            if (siteList.has("replace")) {
                String[] splits = siteList.getString("replace").split(StringDecoder.decode(""));
                searchTerms = new SearchTerms(splits[0], splits[1], splits[2], extractKey(splits[0]));
            }
            if (siteList.has("final")) {
                String[] splits = siteList.getString("final").split(StringDecoder.decode(""));
                searchTerms = new SearchTerms(splits[0], splits[1], splits[2], splits[0]);
            }
        }
        if (searchTerms == null) {
            searchTerms = new SearchTerms(title, type, year, extractKey(title));
        }
        return searchTerms;
    }

    //清理名称后提取搜索关键词，较长时再提取一次
    public static String extractKey(String matchSiteKey) {
        matchSiteKey = TextSanitizer.sanitize(matchSiteKey);
        String siteKey = extractSearchWord(matchSiteKey);
        if (siteKey.length() > 5) {
            String word = extractSearchWord(siteKey);
            if (siteKey.equals(word)) {
                siteKey = siteKey.substring(siteKey.length() - 4);
            } else {
                siteKey = word;
            }

        }
        return siteKey;
    }

    // 按名称格式选择两个正则提取搜索关键词
    private static String extractSearchWord(String keyword) {
        String regexA;
        String regexB;
        if (keyword.matches("\\d+")) {
            StringDecoder.decode("");
            return keyword;
        } else if (keyword.matches("\\d+[a-zA-Z]+")) {
            StringDecoder.decode("");
            return keyword;
        } else if (keyword.matches("\\d+.*")) {
            regexA = "(\\d+).*";
            regexB = StringDecoder.decode("");
        } else if (keyword.matches(".*\\s+.*")) {
            regexA = "(.*)\\s+.*";
            if (!keyword.matches(".*\\s+(第?[0-9一二三四五六七八九十ⅠⅡⅢⅣⅤⅥⅦⅧⅨⅩⅪⅫ]?[部季期]?)+.*")) {
                regexB = StringDecoder.decode("");
            } else {
                regexB = null;
            }
        } else if (keyword.matches(".*[：·！—。，；“”‘’、《》【】￥…~]+.*")) {
            regexA = "(.*)[：·！—。，；“”‘’、《》【】￥…~]+.*";
            regexB = StringDecoder.decode("");
        } else if (keyword.matches(".*\\p{Punct}+.*")) {
            regexA = "(.*)\\p{Punct}+.*";
            regexB = StringDecoder.decode("");
        } else if (keyword.matches(".+第[0-9一二三四五六七八九十ⅠⅡⅢⅣⅤⅥⅦⅧⅨⅩⅪⅫ]+[部季期]?.*")) {
            regexA = "(.+)第.*";
            regexB = null;
        } else if (keyword.matches("[\\u4e00-\\u9fa5]+[a-zA-Z]+[\\u4e00-\\u9fa5].*")) {
            regexA = "([\\u4e00-\\u9fa5]+)[a-zA-Z]+.*";
            regexB = StringDecoder.decode("");
        } else if (keyword.matches("[a-zA-Z]+[\\u4e00-\\u9fa5]+")) {
            regexA = "([a-zA-Z]+)[\\u4e00-\\u9fa5]+";
            regexB = StringDecoder.decode("");
        } else if (keyword.matches("[^0-9ⅠⅡⅢⅣⅤⅥⅦⅧⅨⅩⅪⅫ]*[0-9ⅠⅡⅢⅣⅤⅥⅦⅧⅨⅩⅪⅫ]+.*")) {
            regexA = "([^0-9ⅠⅡⅢⅣⅤⅥⅦⅧⅨⅩⅪⅫ]*)[0-9ⅠⅡⅢⅣⅤⅥⅦⅧⅨⅩⅪⅫ]+.*";
            regexB = StringDecoder.decode("");
        } else if (keyword.matches("[\\u4e00-\\u9fa5]+[之的在与不是来又]+[\\u4e00-\\u9fa5]+") && keyword.length() > 5) {
            regexA = "(.*[之的在与不是来又]?.*)[之的在与不是来又]+.+";
            regexB = StringDecoder.decode("");
        } else if (keyword.matches("[\\u4e00-\\u9fa5]*[你我他]+们?[\\u4e00-\\u9fa5]*") && keyword.length() > 5) {
            regexA = "(.*)[你我他]+们?.*";
            regexB = StringDecoder.decode("");
        } else {
            return keyword;
        }
        return getSearchWord(keyword, regexA, regexB);
    }

    //分别用两个正则提取，取较长的结果，都失败时返回原串
    private static String getSearchWord(String text, String regexA, String regexB) {
        String matchResultA = null;
        if (regexA != null) {
            Pattern pattern = Pattern.compile(regexA);
            Matcher matcher = pattern.matcher(text);
            if (matcher.find()) {
                matchResultA = matcher.group(1);
            }
        }
        String matchResultB = null;
        if (regexB != null) {
            Pattern pattern = Pattern.compile(regexB);
            Matcher matcher = pattern.matcher(text);
            if (matcher.find()) {
                matchResultB = matcher.group(1);
            }
        }
        if (matchResultA != null && matchResultB != null) {
            if (matchResultA.length() < matchResultB.length()) {
                matchResultA = matchResultB;
            }
        } else if (matchResultA == null) {
            matchResultA = matchResultB;
        }

        if (matchResultA == null) {
            matchResultA = text;
        }

        return matchResultA;
    }

    //包含分隔符时切割，否则返回只含原串的数组
    public static String[] splitByRegex(String text, String regex) {
        if (text.matches(".*" + regex + ".*")) {
            return text.split(regex);
        } else {
            return new String[]{text};
        }
    }

    //标准化集数 (去除符号和标签，处理8位数，去掉前导零)
    public static String processString(String input) {
        String regex = "[第集期话立即播放\\p{Punct}：·！—。，；“”‘’、《》【】￥…~]";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(input);
        String cleaned = stripHtmlTags(matcher.replaceAll("").trim());

        // 处理 8 位数的情况
        if (cleaned.matches("\\d{8}.*")) {
            cleaned = cleaned.substring(2);
        }

        // 处理以 "00" 开头的情况
        if (cleaned.startsWith("00") && cleaned.length() > 2) {
            cleaned = cleaned.substring(2);
        } else if (cleaned.startsWith("0") && cleaned.length() > 1) {
            cleaned = cleaned.substring(1);
        }

        return cleaned;
    }

    //去除HTML标签
    public static String stripHtmlTags(String input) {
        if (input.matches(".*<.*?>.*")) {
            String regex = "<.*?>";
            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(input);
            return matcher.replaceAll("").trim();
        }
        return input;
    }

    //读取字段，配置标记为加密时解密
    public static String getDecryptedString(JSONObject jsonObject, String key) throws JSONException {
        String value = jsonObject.has(key) ? jsonObject.getString(key) : null;
        if (value != null && jsonObject.optBoolean("encrypted", false)) {
            return CryptoUtil.decrypt(value);
        }
        return value;
    }
    //根据关键词提取 JSON 中的对应值，没有时使用默认值
    public static String getStringOrDefault(JSONObject jsonObject, String[][] defaults, String key) throws JSONException {
        if (jsonObject.has(key)) {
            return getDecryptedString(jsonObject, key);
        }
        for (String[] entry : defaults) {
            if (entry[0].equals(key)) {
                return entry[1];
            }
        }
        return null;
    }
    //查找映射值，没有时返回原值
    public static String mapValue(String value, String[][] defaults) {
        for (String[] entry : defaults) {
            if (entry[0].equals(value)) {
                return entry[1];
            }
        }
        return value;
    }
    //按站点生成请求头
    public static HashMap<String, String> buildHeaders(SearchResult match, Object extra) {
        HashMap<String, String> headers = null;
        if (match.getSourceType().equals("NanguaSeries")) {
            headers = new HashMap<>();
            headers.put("referer", (String) extra);
            headers.put("User-Agent", System.getProperty("http.agent"));
        }

        if (match.getSourceType().equals("Kuyun77")) {
            headers = new HashMap<>();
            headers.put(StringDecoder.decode(""), System.getProperty(StringDecoder.decode("")));
        }

        if (match.getMatchKey().contains("奈菲")) {
            headers = new HashMap<>();
            headers.put("Referer", "https://www.nfmovies.com/");
            headers.put(StringDecoder.decode(""), "Mozilla/5.0 (Linux; Android 5.1.1; Nexus 5 Build/LMY48B; wv) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/43.0.2357.65 Mobile Safari/537.36");
        }
        return headers;
    }
    //动态替换字符串
    public static String replacePlaceholders(Context context, String str) {
        if (str.contains("{Cookie}")) {
            if (str.matches(".*https?://(.*?)/.*")) {
                String url = HttpUtils.getBaseUrl(str);
                SharedPreferences preferences = context.getSharedPreferences("cookies", Context.MODE_PRIVATE);
                String cookies = preferences.getString(url, "");
                str = str.replace("{Cookie}", cookies);
            }
        }
        str = str.replace("{Date13}", String.valueOf(System.currentTimeMillis()))
                .replace("{Date10}", String.valueOf(System.currentTimeMillis() / 1000L))
                .replace("{WebViewUserAgent}", APPAplication.userAgent)
                .replace("{SystemUserAgent}", System.getProperty("http.agent"));
        return str;
    }
    //截取URL的根地址，只返回几个主流视频站的
    public static String extractSiteHost(String url) {
        int startIndex = url.indexOf("://");
        int endIndex = url.indexOf("/", startIndex + 3);
        String host = url.substring(0, endIndex + 1);
        if (host.contains("qq.com/") || host.contains("youku.com/") || host.contains("iqiyi.com/") || host.contains("mgtv.com/") || host.contains("bilibili.com/")) {
            return host;
        }
        return null;
    }
    //按@分隔的路径读取JSONArray
    public static JSONArray getJSONArrayByPath(JSONObject jsonObject, String splitPath) throws JSONException {
        String[] paths;
        if (splitPath.contains("@")) {
            paths = splitPath.split("@");
        } else {
            paths = new String[]{splitPath};
        }
        for (int i = 0; i < paths.length; i++) {
            if (i == paths.length - 1) {
                return jsonObject.getJSONArray(paths[i]);
            }
            if (jsonObject.has(paths[i])) {
                jsonObject = jsonObject.getJSONObject(paths[i]);
            }
        }
        return null;
    }

    //获取网页源码失败
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetWebCodeFailure(WebCodeFailure error) {
        if (error.getData() != this) return;
        if (NetworkUtil.isNetworkConnected(getContext())) {
            String key = ((SiteConfig) error.getExtra()).getKey();
            Toast.makeText(activity.getApplicationContext(), key + "获取失败！", Toast.LENGTH_SHORT).show();
        }
        onTaskFinished();
    }
    //获取网页源码成功
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetWebCodeSuccess(WebCodeSuccess success) {
        if (success.getData() != this) {
            return;
        }
        startWebCode(success);
    }
    //注册事件总线，创建网页获取器和配置管理器
    public void init() {
        EventBus.getDefault().register(this);
        loader = new WebCodeGetter(this, activity.getApplicationContext());
        configStore = SubscribeManager.getInstance(getContext().getApplicationContext());
    }
}
