package so.nice.pro.adapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class HeaderFooterAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public RecyclerView.Adapter wrappedAdapter;

    ArrayList<View> headers;
    ArrayList<View> footers;

    public HeaderFooterAdapter(RecyclerView.Adapter wrapped) {
        this.wrappedAdapter = wrapped;
        headers = new ArrayList<>();
        footers = new ArrayList<>();
    }

    private RecyclerView.ViewHolder createFixedHolder(View view) {
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public int getItemCount() {
        return wrappedAdapter.getItemCount() + headers.size() + footers.size();
    }

    @Override
    public int getItemViewType(int position) {
        return position;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder vh, int position) {
        int headerCount = getHeaderCount();
        if (position < headerCount) {
            //头部不需要绑定
            return;
        }
        //计算实际内容索引，由于添加了头部，不能直接使用索引绑定内容
        int wrappedIndex = position - headerCount;
        if (wrappedAdapter != null && wrappedIndex < wrappedAdapter.getItemCount()) {
            wrappedAdapter.onBindViewHolder(vh, wrappedIndex);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        //获取头部数量
        int headerCount = getHeaderCount();
        if (viewType < headerCount) {
            //如果type小于头部的数量，那么返回头部
            //例如 三个头部，索引为 0~2，当 type 为 1 时，返回索引为 1 的头部
            return createFixedHolder(headers.get(viewType));
        }
        //type-头部数量 = 原始内容索引，使用原始内容 Adapter 创建 ViewHolder
        //跟上面onBindViewHolder获取item索引同理，去掉头部获取内容索引
        int wrappedIndex = viewType - headerCount;
        //wrappedCount 原始内容数量
        int wrappedCount = 0;
        if (wrappedAdapter != null) {
            wrappedCount = wrappedAdapter.getItemCount();
            if (wrappedIndex < wrappedCount) {
                //如果小于原始内容数量就需要返回内容，否则返回就是底部
                return wrappedAdapter.onCreateViewHolder(parent, wrappedAdapter.getItemViewType(wrappedIndex));
            }
        }
        //底部，需要减去原始内容数量和头部数量的总数，获取索引
        return createFixedHolder(footers.get(wrappedIndex - wrappedCount));
    }

    public void addHeader(View view) {
        if (!headers.contains(view)) {
            headers.add(view);
            notifyDataSetChanged();
        }
    }

    public int getFooterCount() {
        return footers.size();
    }

    public int getHeaderCount() {
        return headers.size();
    }

    public void removeHeader(View view) {
        if (headers.contains(view)) {
            headers.remove(view);
            notifyDataSetChanged();
        }
    }
}
