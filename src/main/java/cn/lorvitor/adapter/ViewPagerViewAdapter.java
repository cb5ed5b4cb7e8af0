/*
 * Shows a ready-made list of views as ViewPager pages. The caller creates the views once, and the
 * pager only attaches and detaches them as it moves.
 */
package cn.lorvitor.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * Pages are the given views.
 */
public class ViewPagerViewAdapter extends PagerAdapter {

    private List<View> list;

    public ViewPagerViewAdapter(List<View> list) {
        this.list = list;
    }

    @Override
    public int getCount() {
        return list == null ? 0 : list.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View v = list.get(position);
        // A view that already has a parent is not added again, because adding a child that already
        // has a parent throws IllegalStateException.
        if (v.getParent() == null)
            container.addView(v);
        return v;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Only detaches the view; it stays in the list and is added again the next time its page
        // is needed.
        container.removeView((View) object);
    }
}
