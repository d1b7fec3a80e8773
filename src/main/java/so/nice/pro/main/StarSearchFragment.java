package so.nice.pro.main;

import android.content.Context;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.nice.pro.StringDecoder;
import so.nice.pro.Widget.SwipeView.SwipeRefreshLayout;
import so.nice.pro.Widget.WrapRecyclerView;
import so.nice.pro.Widget.data.JsonObjectCallback;
import so.nice.pro.Widget.note.WebCodeLoader;
import so.nice.pro.adapter.SearchVideoAdapter;
import so.nice.pro.event.WebCodeFailure;
import so.nice.pro.event.WebCodeGetter;
import so.nice.pro.event.WebCodeSuccess;
import so.nice.pro.http.image.ImageOptions;
import so.nice.pro.theme.ThemeColors;
import so.nice.pro.util.CategoryMapper;
import so.nice.pro.util.DensityUtils;
import so.nice.pro.util.TextSanitizer;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import so.nice.pro.R;

public class StarSearchFragment extends Fragment{
    protected View rootView;

    private WrapRecyclerView recyclerView;
    private SwipeRefreshLayout refreshLayout;
    private boolean loading;
    private boolean visible;
    private String keyword;
    private String pendingQuery;
    private int themeIndex;
    private LinearLayout errorLayout;
    private View starHeaderView;
    private View tipsView;

    private ImageLoader imageLoader;
    private ArrayList<VideoItem> results;

    private WebCodeGetter webCodeGetter;
    private WebCodeLoader shieldManager;
    private JSONObject shieldData;

    private String lastUrl;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if(rootView != null){
            return rootView;
        }
        rootView = inflater.inflate(R.layout.fragment_search, container, false);
        recyclerView = rootView.findViewById(R.id.fragment_search_recyclerview);
        RecyclerView.ItemAnimator animator = new DefaultItemAnimator();
        recyclerView.setItemAnimator(animator);

        LinearLayoutManager manager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(manager);

        results = new ArrayList<>();

        themeIndex = getContext().getSharedPreferences("themeSetting", Context.MODE_PRIVATE).getInt("theme", 0);
        SearchVideoAdapter searchVideoAdapter = new SearchVideoAdapter(getContext(),results, themeIndex);
        recyclerView.setAdapter(searchVideoAdapter);

        starHeaderView = inflater.inflate(R.layout.item_search_star, recyclerView, false);

        ImageLoaderConfiguration imageLoaderConfig = ImageOptions.createImageLoaderConfig(getContext());
        imageLoader = ImageLoader.getInstance();
        imageLoader.init(imageLoaderConfig);

        refreshLayout = rootView.findViewById(R.id.search_swipe_layout);
        refreshLayout.setMode(SwipeRefreshLayout.Mode.PULL_FROM_START);
        refreshLayout.setColorSchemeColors((Integer) ThemeColors.themes[themeIndex][2], (Integer) ThemeColors.themes[themeIndex][1], (Integer) ThemeColors.themes[themeIndex][2], (Integer) ThemeColors.themes[themeIndex][1]);
        refreshLayout.setOnRefreshListener(this::refreshData);

        errorLayout = rootView.findViewById(R.id.fragment_search_error_tips);

        tipsView = getLayoutInflater().inflate(R.layout.tips_view, recyclerView, false);
        int padding = DensityUtils.dpToPx(getContext(),10);
        tipsView.setPadding(padding, padding+padding, padding, padding);
        TextView tipsText = tipsView.findViewById(R.id.tips_text);
        tipsText.setText("《《《 向左滑动搜来源");

        EventBus.getDefault().register(this);

        webCodeGetter = new WebCodeGetter(this, getContext());
        shieldManager = WebCodeLoader.getInstance(getContext());

        return rootView;
    }

    private void refreshData(){
        // 屏蔽数据获取失败时还没有搜索词，下拉只停止刷新
        if(pendingQuery == null){
            refreshLayout.setRefreshing(false);
        }else if(!loading){
            loadSearch(pendingQuery);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetWebCodeSuccess(WebCodeSuccess success){
        if(success.getData() != this){
            return;
        }

        parseWebCode(success);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetWebCodeFailure(WebCodeFailure failure){
        if(failure.getData() != this){
            return;
        }

        showSearchFailed();
    }

    @Override
    public void onStart() {
        super.onStart();

        shieldManager.requestDataWithCache("shieldManager", true, new JsonObjectCallback() {
            @Override
            public void onError(String error) {
                showSearchFailed();
            }

            @Override
            public void onSuccess(JSONObject response) {
                shieldData = response;

                EventBus.getDefault().post(StarSearchFragment.this);
            }
        });
    }

    public void showSearchFailed(){
        Toast.makeText(getContext(), "搜索失败！", Toast.LENGTH_SHORT).show();

        loading = false;
        refreshLayout.setRefreshing(false);

        showErrorState(true);
    }

    public void showErrorState(boolean loadFailed) {
        TextView textView = errorLayout.findViewById(R.id.fragment_search_error_text);
        ImageView imageView = errorLayout.findViewById(R.id.fragment_search_error_img);
        if(loadFailed){
            textView.setText("请检查网络后重试！");
            imageView.setImageResource(R.drawable.as_page_error);
        }
        else{
            textView.setText("暂无，建议使用全名或向左滑动！");
            imageView.setImageResource(R.drawable.as_nodata);
        }
        errorLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        visible = isVisibleToUser;
        if(visible) {
            if(pendingQuery != null && !pendingQuery.equals(keyword)){
                loadSearch(pendingQuery);
            }
        }
    }

    public void parseWebCode(WebCodeSuccess success){
        String sourceCode = success.getSource();
        String regex = "window\\.__INITIAL_STATE__=(.*?\\});\\(function";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(success.getSource());
        try{
            if(matcher.find()){
                JSONObject prefixObject = new JSONObject(matcher.group(1));
                prefixObject = prefixObject.getJSONObject("search");

                if(sourceCode.contains("\"pagetype\":\"star\"") || sourceCode.contains("\"pagetype\":\"search_star\"")){
                    // a star page reached through the plain search is loaded again from the star endpoint
                    if(success.getRequestId().contains("v?query=")){
                        lastUrl = "https://waptv.sogou.com/star?query="+ URLEncoder.encode(keyword)+"&starTab=teleplay";

                        webCodeGetter.fetch(1122867, lastUrl);

                        return;
                    }

                    JSONObject starObject = prefixObject.getJSONObject(StringDecoder.decode(""));
                    showStarDetail(starObject);

                    prefixObject = prefixObject.getJSONObject("starEntity");
                    JSONArray typeArray = prefixObject.getJSONArray("entity");
                    for(int i = 0; i < typeArray.length(); i++){
                        JSONObject typeObject = typeArray.getJSONObject(i);
                        String docType = typeObject.getString("doctype");
                        int page = -1;
                        switch (docType){
                            case "teleplay":
                                page = 0;
                                break;
                            case "film":
                                page = 1;
                                break;
                            case "cartoon":
                                page = 2;
                                break;
                            case "tvshow":
                                page = 3;
                                break;
                        }

                        if(page != 0 && page != 1 && page != 2 && page != 3){
                            continue;
                        }
                        JSONArray currentData = typeObject.getJSONArray(StringDecoder.decode(""));

                        parseResults(currentData);
                    }
                }
                else {
                    parseResults(prefixObject.getJSONObject(StringDecoder.decode("")).getJSONArray(StringDecoder.decode("")));
                }
            }
        }
        catch (JSONException e){
            e.printStackTrace();
        }

        loading = false;
        refreshLayout.setRefreshing(false);
    }

    public void loadSearch(String query){
        if(!visible){
            pendingQuery = query;
            return;
        }

        loading = true;
        refreshLayout.setRefreshing(true);

        pendingQuery = query;
        keyword = query;

        results.clear();

        errorLayout.setVisibility(View.GONE);
        recyclerView.removeHeaderView(starHeaderView);
        SearchVideoAdapter searchVideoAdapter = new SearchVideoAdapter(getContext(),results, themeIndex);
        recyclerView.setAdapter(searchVideoAdapter);

        lastUrl = "https://waptv.sogou.com/v?query="+URLEncoder.encode(query)+"&w=06009900&ie=utf8&tab=teleplay";

        webCodeGetter.fetch(1122867, lastUrl);
    }

    public void parseResults(JSONArray films) throws JSONException {
        for (int i = 0; i < films.length(); i++) {
            JSONObject currentFilm = films.getJSONObject(i);

            VideoItem currentItem = new VideoItem();

            if (currentFilm.has("year")) {
                currentItem.setYear(currentFilm.getString("year"));
            }

            if (currentFilm.has("name")) {
                String name = currentFilm.getString("name");
                name = name.replace("\ue40a", "").replace("\ue40b", "");
                name = TextSanitizer.sanitize(name);
                currentItem.setTitle(name);
            }

            if (currentFilm.has("tiny_url")){
                String link = "https://wapv.sogou.com"+currentFilm.getString("tiny_url");
                currentItem.setLink(link);
            }

            // skip items whose title, year and type match an entry of the shield data
            if (shieldData.has(currentItem.getTitle())) {
                JSONObject shieldItem = shieldData.getJSONObject(currentItem.getTitle());
                if (shieldItem.getString(StringDecoder.decode("")).equals(currentItem.getYear()) && shieldItem.getString("type").equals(CategoryMapper.toCategory(currentItem.getLink()))) {

                    continue;
                }
            }

            if (currentFilm.has("v_picurl")) {
                String poster = currentFilm.getString("v_picurl");
                if (poster.matches("http.*(http.*)")) {
                    poster = decodeUrl(poster.substring(poster.lastIndexOf("http")));
                }

                currentItem.setImageUrl(poster);
            }

            if (currentFilm.has("score")) {
                String score = currentFilm.getString("score");
                if (score.equals("")) {
                    score = "未知";
                }
                currentItem.setScore("评分：" + score);
            }

            if (currentFilm.has("style")) {
                String genre = currentFilm.getString("style");
                if (genre.equals("")) {
                    genre = StringDecoder.decode("");
                }
                currentItem.setGenre("标签：" + genre);
            }

            if (currentFilm.has("emcee")) {
                String emcee = currentFilm.getString("emcee");
                if (emcee.equals("")) {
                    emcee = StringDecoder.decode("");
                }
                currentItem.setCredits("主持：" + emcee);
            }

            if (currentFilm.has("director")) {
                String director = currentFilm.getString("director");
                if (director.equals("")) {
                    director = StringDecoder.decode("");
                }
                currentItem.setCredits("导演：" + director);
            }

            results.add(currentItem);
        }

        recyclerView.notifyDataSetChanged();

        if(results.isEmpty()){
            showErrorState(false);
        }
        else{
            recyclerView.removeHeaderView(tipsView);
            recyclerView.addHeaderView(tipsView);
        }
    }

    public class VideoItem{
        public String credits;
        public String title;
        public String imageUrl;
        public String score;
        public String genre;
        public String link;
        public String year;

        public String getCredits() {
            return credits;
        }

        public String getTitle() {
            return title;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        public String getScore() {
            return score;
        }

        public String getGenre() {
            return genre;
        }

        public String getLink(){
            return link;
        }

        public String getYear() {
            return year;
        }

        public void setCredits(String credits) {
            this.credits = credits;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setImageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
        }

        public void setScore(String score) {
            this.score = score;
        }

        public void setGenre(String genre) {
            this.genre = genre;
        }

        public void setLink(String link) {this.link = link;}

        public void setYear(String year) {this.year = year;}
    }

    public String decodeUrl(String url){
        try {
            return URLDecoder.decode(url, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return null;
    }

    public SpannableString createLabelSpan(String info){
        SpannableString spannableString = new SpannableString(info);

        spannableString.setSpan(
                new ForegroundColorSpan((Integer) ThemeColors.themes[themeIndex][1]),
                0,
                info.indexOf("：")+1,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        );

        return spannableString;
    }

    public void addStarInfoLine(String info){
        TextView currentView = new TextView(getContext());
        currentView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,13);
        currentView.setLines(1);
        currentView.setEllipsize(TextUtils.TruncateAt.END);
        currentView.setText(createLabelSpan(info));

        LinearLayout container = starHeaderView.findViewById(R.id.activity_search_star_layout);
        container.addView(currentView);
    }

    public void showStarDetail(JSONObject starSearch) throws JSONException {
        if(starSearch.has("detail")){
            JSONObject detail = starSearch.getJSONObject("detail");

            if(detail.has("name")){
                recyclerView.addHeaderView(starHeaderView);

                LinearLayout container = starHeaderView.findViewById(R.id.activity_search_star_layout);
                container.removeAllViews();

                String name = detail.getString("name");
                if(name.equals("")){
                    starHeaderView.findViewById(R.id.activity_search_star).setVisibility(View.GONE);
                }
                else{
                    TextView nameView = starHeaderView.findViewById(R.id.activity_search_star_name);
                    nameView.setText(name);
                }



                if(detail.has("sogou_image")){
                    String imageUrl = detail.getString("sogou_image");
                    if (imageUrl.matches("http.*(http.*)")) {
                        imageUrl = decodeUrl(imageUrl.substring(imageUrl.lastIndexOf("http")));
                    }

                    if(imageUrl.equals("")){
                        ImageView imageView = starHeaderView.findViewById(R.id.activity_search_star_image);
                        imageView.setImageResource(R.drawable.ic_loading_error_vertical);
                    }
                    else{
                        imageLoader.displayImage(imageUrl, (ImageView) starHeaderView.findViewById(R.id.activity_search_star_image), ImageOptions.getRoundedOptions(5));
                    }


                }

                if(detail.has("work")){
                    String work = detail.getString("work");
                    work = cleanValue(work);

                    addStarInfoLine("职业："+work);
                }

                if(detail.has("birth_place")){
                    String region = detail.getString("birth_place");
                    region= cleanValue(region);

                    addStarInfoLine("地区："+region);
                }

                if(detail.has("birthDate")){
                    String birthday = detail.getString("birthDate");
                    birthday = cleanValue(birthday);

                    addStarInfoLine("生日："+birthday);
                }

                if(detail.has("xingzuo")){
                    String constellation = detail.getString("xingzuo");
                    constellation = cleanValue(constellation);

                    addStarInfoLine("星座："+constellation);
                }

                if(detail.has("nation")){
                    String nation = detail.getString("nation");
                    nation= cleanValue(nation);

                    addStarInfoLine("民族："+nation);
                }



                if(detail.has("sina_weibo_id")){
                    String weibo = detail.getString("sina_weibo_id");
                    weibo= cleanValue(weibo);

                    addStarInfoLine("微博："+weibo);
                }

                if(detail.has("height")){
                    String height = detail.getString("height");
                    height= cleanValue(height);

                    addStarInfoLine("身高："+height);
                }

                if(detail.has("weight")){
                    String weight = detail.getString("weight");
                    weight= cleanValue(weight);

                    addStarInfoLine("体重："+weight);
                }
            }
        }
    }

    public String cleanValue(String info){
        if(info.equals("")){
            info = "未知";
        }
        else{
            info = info.replaceAll(";", " ");
            info = info.replaceAll("\"", "");
            info = info.replaceAll(",", " ");
            info = info.replaceAll("\\[", "");
            info = info.replaceAll("\\]", "");
        }

        return info;
    }

}
