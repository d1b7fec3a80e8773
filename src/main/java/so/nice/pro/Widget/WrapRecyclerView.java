package so.nice.pro.Widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import so.nice.pro.adapter.HeaderFooterAdapter;

/**
 * A RecyclerView that wraps its adapter in a HeaderFooterAdapter. The headers stay when another
 * adapter is set.
 */
public class WrapRecyclerView extends RecyclerView {
    /**
     * Null until the first setAdapter. The header, footer and notify methods need that call to
     * have run first.
     */
    private HeaderFooterAdapter wrapAdapter;

    public WrapRecyclerView(Context context) {
        super(context);
    }

    public WrapRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setAdapter(Adapter adapter) {
        // The wrapper is made once and kept, so headers added earlier survive an adapter swap.
        if (wrapAdapter == null) {
            wrapAdapter = new HeaderFooterAdapter(adapter);
        } else {
            wrapAdapter.wrappedAdapter = adapter;
        }
        renew();
    }

    /**
     * HeaderFooterAdapter's view type is the position, so after a change of headers or adapter a
     * kept holder would show the old row at its position: setting the adapter again drops them.
     */
    private void renew() {
        super.setAdapter(wrapAdapter);
    }

    public void addHeaderView(View view) {
        wrapAdapter.addHeader(view);
        renew();
    }

    public void removeHeaderView(View view) {
        wrapAdapter.removeHeader(view);
        renew();
    }

    public int getHeaderCount() {
        return wrapAdapter.getHeaderCount();
    }

    public int getFooterCount() {
        return wrapAdapter.getFooterCount();
    }

    public boolean isHeader(int position) {
        return position < getHeaderCount();
    }

    public boolean isFooter(int position) {
        // Footers take the last getFooterCount() positions. With 10 items in total and 2 footers,
        // positions 8 and 9 are footers.
        return position >= wrapAdapter.getItemCount() - getFooterCount();
    }

    public void notifyDataChanged() {
        notifyDataSetChanged();
    }

    /**
     * Notifies the wrapper itself, so the header and footer rows are rebound too.
     */
    public void notifyDataSetChanged() {
        wrapAdapter.notifyDataSetChanged();
    }
}
