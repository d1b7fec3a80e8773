package so.nice.pro.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;

import so.nice.pro.Activity.PresentationActivity;
import so.nice.pro.R;
import so.nice.pro.http.image.ImageOptions;
import so.nice.pro.main.StarSearchFragment;
import so.nice.pro.theme.ThemeColors;

/**
 * 搜索结果影片卡片
 */
public class SearchVideoAdapter extends RecyclerView.Adapter<SearchVideoAdapter.SearchVideoHolder> {

    private Context context;
    private ArrayList<StarSearchFragment.VideoItem> items;
    private int colorIndex;
    private ImageLoader imageLoader;

    public SearchVideoAdapter(Context context, ArrayList<StarSearchFragment.VideoItem> items, int colorIndex) {
        this.context = context;
        this.items = items;
        this.colorIndex = colorIndex;
        ImageLoaderConfiguration config = ImageOptions.createImageLoaderConfig(context);
        imageLoader = ImageLoader.getInstance();
        imageLoader.init(config);
    }

    private void onItemClick(StarSearchFragment.VideoItem item, View view) {
        Intent intent = new Intent(context, PresentationActivity.class);
        intent.putExtra("url", item.getLink());
        intent.putExtra("title", item.getTitle());
        intent.putExtra("src", item.getImageUrl());
        intent.putExtra("year", item.getYear());
        context.startActivity(intent);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public SpannableString colorPrefix(String str) {
        SpannableString spannableString = new SpannableString(str);
        //将全角冒号及其之前的前缀着色
        ForegroundColorSpan color = new ForegroundColorSpan((int) ThemeColors.themes[colorIndex][1]);
        spannableString.setSpan(color, 0, str.indexOf("：") + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString;
    }

    @Override
    public void onBindViewHolder(SearchVideoHolder holder, int position) {
        StarSearchFragment.VideoItem item = items.get(position);
        imageLoader.displayImage(item.getImageUrl(), holder.srcImage, ImageOptions.getRoundedStyleOptions(ImageOptions.LoadingStyle.VERTICAL, 5));
        holder.nameText.setText(item.getTitle());
        holder.infoTextA.setText(colorPrefix(item.getScore()));
        holder.infoTextB.setText(colorPrefix(item.getGenre()));
        holder.infoTextC.setText(colorPrefix(item.getCredits()));
        holder.rootView.setOnClickListener((view) -> onItemClick(item, view));
    }

    @Override
    public SearchVideoHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_search_video, parent, false);
        return new SearchVideoHolder(view);
    }

    class SearchVideoHolder extends RecyclerView.ViewHolder {
        public View rootView;
        public ImageView srcImage;
        public TextView nameText;
        public TextView infoTextA;
        public TextView infoTextB;
        public TextView infoTextC;

        public SearchVideoHolder(View rootView) {
            super(rootView);
            this.rootView = rootView;
            //查找控件
            srcImage = rootView.findViewById(R.id.item_search_video_src);
            nameText = rootView.findViewById(R.id.item_search_video_name);
            infoTextA = rootView.findViewById(R.id.item_search_video_info_a);
            infoTextB = rootView.findViewById(R.id.item_search_video_info_b);
            infoTextC = rootView.findViewById(R.id.item_search_video_info_c);
        }
    }

}
