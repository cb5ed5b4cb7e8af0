/*
 * Feeds a fixed list of fragments to a ViewPager through FragmentPagerAdapter. That adapter keeps
 * created fragments in the FragmentManager and calls getItem only the first time a position is
 * needed. A null list gives no pages.
 */
package cn.lorvitor.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * Pages are the given fragments themselves; getItem(i) is list.get(i). A page's title is its
 * fragment's toString().
 */
public class ViewPagerFragmentAdapter extends FragmentPagerAdapter {

    private List<Fragment> list;

    public ViewPagerFragmentAdapter(FragmentManager fm, List<Fragment> list) {
        super(fm);
        this.list = list;
    }

    @Override
    public Fragment getItem(int position) {
        return list.get(position);
    }

    @Override
    public int getCount() {
        return list == null ? 0 : list.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // The title comes from toString, so a fragment that does not override it shows the default
        // object text as its tab label.
        return list.get(position).toString();
    }
}
