package so.nice.pro.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.i_2;
import androidx.fragment.app.m;

import java.util.List;

/**
 * 传入fragments列表的Fragment页
 */
public class FragmentListPagerAdapter extends m {
    private List<Fragment> fragments;

    public FragmentListPagerAdapter(i_2 fm, List<Fragment> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public int c() {
        return fragments.size();
    }

    @Override
    public Fragment m(int position) {
        return fragments.get(position);
    }
}
