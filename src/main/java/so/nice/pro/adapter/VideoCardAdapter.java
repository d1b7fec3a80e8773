package so.nice.pro.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.List;

import so.nice.pro.Activity.PresentationActivity;
import so.nice.pro.R;
import so.nice.pro.http.image.ImageOptions;

/**
 * 影片分类卡片
 */
public class VideoCardAdapter extends RecyclerView.Adapter<VideoCardAdapter.VideoCardHolder> {

    private List<String> titles;

    private List<String> urls;
    private List<String> srcs;
    private List<String> infos;
    private List<String> years;
    private ImageLoader imageLoader;

    public VideoCardAdapter(Context context, List<String> titles, List<String> urls, List<String> srcs, List<String> infos, List<String> years) {
        setData(titles, urls, srcs, infos, years);
        ImageLoaderConfiguration config = ImageOptions.createImageLoaderConfig(context);
        imageLoader = ImageLoader.getInstance();
        imageLoader.init(config);
    }

    private void onItemClick(View view) {
        Integer position = (Integer) view.getTag();
        Intent intent = new Intent(view.getContext(), PresentationActivity.class);
        intent.putExtra("url", urls.get(position));
        intent.putExtra("title", titles.get(position));
        intent.putExtra("src", srcs.get(position));
        intent.putExtra("year", years.get(position));
        view.getContext().startActivity(intent);
    }

    @Override
    public int getItemCount() {
        return urls.size();
    }

    @Override
    public void onBindViewHolder(VideoCardHolder holder, int position) {
        imageLoader.displayImage(srcs.get(position), holder.srcImage, ImageOptions.getRoundedStyleOptions(ImageOptions.LoadingStyle.VERTICAL, 5));
        holder.nameText.setText(titles.get(position));
        holder.nameText.setEllipsize(TextUtils.TruncateAt.END);
        holder.infoText.setText(infos.get(position));
        holder.rootView.setTag(position);
        holder.rootView.setOnClickListener(view -> onItemClick(view));
    }

    @Override
    public VideoCardHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_video_card, parent, false);
        return new VideoCardHolder(view);
    }


    public void setData(List<String> titles, List<String> urls, List<String> srcs, List<String> infos, List<String> years) {
        this.titles = titles;
        this.urls = urls;
        this.srcs = srcs;
        this.infos = infos;
        this.years = years;
    }

    class VideoCardHolder extends RecyclerView.ViewHolder {
        public View rootView;
        public ImageView srcImage;
        public TextView nameText;
        public TextView infoText;

        public VideoCardHolder(View rootView) {
            super(rootView);
            this.rootView = rootView;
            //查找控件
            srcImage = rootView.findViewById(R.id.video_card_src);
            nameText = rootView.findViewById(R.id.video_card_name);
            infoText = rootView.findViewById(R.id.video_card_info);
        }
    }

}
