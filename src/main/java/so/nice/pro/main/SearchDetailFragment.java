package so.nice.pro.main;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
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

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

import so.nice.pro.R;
import so.nice.pro.Widget.SwipeView.SwipeRefreshLayout;
import so.nice.pro.Widget.WrapRecyclerView;
import so.nice.pro.Widget.callback.ItemCallback;
import so.nice.pro.Widget.callback.VideoSearcher;
import so.nice.pro.Widget.data.JsonObjectCallback;
import so.nice.pro.Widget.match.VideoTask;
import so.nice.pro.Widget.note.WebCodeLoader;
import so.nice.pro.adapter.SourceAdapter;
import so.nice.pro.database.EnshrineDao;
import so.nice.pro.database.EnshrineItem;
import so.nice.pro.database.HistoryDao;
import so.nice.pro.database.HistoryItem;
import so.nice.pro.database.LocalDao;
import so.nice.pro.theme.ThemeColors;
import so.nice.pro.util.DensityUtils;

public class SearchDetailFragment extends Fragment implements ItemCallback {
    protected View rootView;

    private WrapRecyclerView recyclerView;
    private SwipeRefreshLayout refreshLayout;
    private VideoSearcher loader;

    private boolean loading;
    private boolean visible;
    private String keyword;
    private String pendingQuery;

    private int themeIndex;
    private LinearLayout errorLayout;
    private View tipsView;
    private String selectedName, selectedSource;
    private SourceAdapter searchAdapter;
    private ArrayList<VideoTask> items;
    private WebCodeLoader shieldManager;
    private JSONObject shieldData;
    private EnshrineDao enshrineDao;
    private HistoryDao historyDao;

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

        items = new ArrayList<>();

        loader = new VideoSearcher(getActivity(), false, this);

        searchAdapter = new SourceAdapter(this, items);
        recyclerView.setAdapter(searchAdapter);


        themeIndex = getContext().getSharedPreferences("themeSetting", Context.MODE_PRIVATE).getInt("theme", 0);

        refreshLayout = rootView.findViewById(R.id.search_swipe_layout);
        refreshLayout.setMode(SwipeRefreshLayout.Mode.PULL_FROM_START);
        refreshLayout.setColorSchemeColors((Integer) ThemeColors.themes[themeIndex][2], (Integer) ThemeColors.themes[themeIndex][1], (Integer) ThemeColors.themes[themeIndex][2], (Integer) ThemeColors.themes[themeIndex][1]);
        refreshLayout.setOnRefreshListener(this::refreshData);

        errorLayout = rootView.findViewById(R.id.fragment_search_error_tips);

        LocalDao starsDao = new LocalDao(getContext());

        tipsView = getLayoutInflater().inflate(R.layout.tips_view, recyclerView, false);
        int padding = DensityUtils.dpToPx(getContext(),10);
        tipsView.setPadding(padding, padding+padding, padding, padding);
        TextView tipsText = tipsView.findViewById(R.id.tips_text);
        tipsText.setText("向右滑动搜详情 》》》");

        historyDao = new HistoryDao(getContext());
        enshrineDao = new EnshrineDao(getContext());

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
        loader.release();
        searchAdapter.unregister();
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

                EventBus.getDefault().post(SearchDetailFragment.this);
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
            textView.setText("暂无，建议稍后重试！");
            imageView.setImageResource(R.drawable.as_nodata);
        }
        errorLayout.setVisibility(View.VISIBLE);

        tipsView.setVisibility(View.GONE);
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

    public void loadSearch(String query){
        EnshrineItem enshrineItem = enshrineDao.findByName(query);
        if(enshrineItem != null){
            selectedName = enshrineItem.getName();
            selectedSource = enshrineItem.getSource();

            searchAdapter.setSelection(selectedName, selectedSource, enshrineItem.getItem(), true);
        }
        else{
            HistoryItem historyItem = historyDao.findByName(query);
            if(historyItem!= null){
                selectedName = historyItem.getName();
                selectedSource= historyItem.getSource();
                searchAdapter.setSelection(selectedName, selectedSource, historyItem.getItem(), false);
            }
            else{
                selectedName= "";
                selectedSource = "";
                searchAdapter.setSelection(selectedName, selectedSource, "", false);
            }
        }

        if(!visible){
            pendingQuery = query;

            return;
        }

        loading = true;
        refreshLayout.setRefreshing(true);

        pendingQuery = query;
        keyword = query;

        errorLayout.setVisibility(View.GONE);
        tipsView.setVisibility(View.GONE);
        searchAdapter.clearEpisodeViews();

        items.clear();
        recyclerView.notifyDataSetChanged();

        loader.setTitle(query);
    }

    @Override
    public void onReady(){
        loading = false;
        refreshLayout.setRefreshing(false);

        if(items.isEmpty()){
            showErrorState(false);
        }
    }

    @Override
    public void onItem(VideoTask task) {
        if(items.isEmpty()){
            tipsView.setVisibility(View.VISIBLE);

            recyclerView.addHeaderView(tipsView);
        }

        if(isShielded(task.getTitle())){
            return;
        }
        items.add(task);
        recyclerView.notifyDataSetChanged();

        if (TextUtils.equals(selectedName, task.getTitle()) && TextUtils.equals(selectedSource, task.getMatchKey())) {
            recyclerView.smoothScrollToPosition(items.size());
        }
    }

    public boolean isShielded(String name){
        return shieldData.has(name);
    }

    public VideoSearcher getLoader(){
        return loader;
    }
}
