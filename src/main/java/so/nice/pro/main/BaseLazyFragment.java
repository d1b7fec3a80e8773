package so.nice.pro.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

/**
 * 懒加载Fragment
 */
public abstract class BaseLazyFragment extends Fragment {
    /**
     * 内容视图
     */
    protected View contentView;
    /**
     * 视图是否已创建
     */
    private boolean viewCreated = false;
    /**
     * 布尔值，用于标记视图可见性
     */
    private boolean visibleFlag = false;
    /**
     * 加载标记
     */
    private boolean loaded = false;
    /**
     * 视图已创建且可见时只加载一次数据
     */
    private void loadIfReady() {
        if (viewCreated && visibleFlag && !loaded) {
            loadData();
            loaded = true;
        }
    }
    /**
     * 注意：视图创建完成后，若已可见才去加载数据
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        if (contentView != null) {
            return contentView;
        }
        contentView = inflater.inflate(getLayoutId(), container, false);
        initView(contentView);
        viewCreated = true;
        loadIfReady();
        return contentView;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            visibleFlag = true;
            loadIfReady();
        } else {
            visibleFlag = false;
        }
    }

    protected abstract int getLayoutId();

    protected abstract void initView(View view);

    protected abstract void loadData();
}
