/*
 * Builds a fresh image view for a page when the ViewPager asks for one and removes it when the
 * page leaves, so only pages near the current one exist. The public flag decides how each string
 * in the list becomes a Uri, so it must be set before pages are built. One listener is shared by
 * all pages.
 */
package cn.lorvitor.adapter;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.view.SimpleDraweeView;

import java.io.File;
import java.util.List;

/**
 * One whole image per page, on black. A tap on a page calls the given listener (may be null).
 */
public class ViewPagerImageAdapter extends PagerAdapter {

    /**
     * 1: the list holds local file paths; otherwise image URLs.
     */
    public int flag = 0;

    private Context context;
    private List<String> list;
    private View.OnClickListener listener;

    public ViewPagerImageAdapter(Context context, List<String> list, View.OnClickListener listener) {
        this.context = context;
        this.list = list;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return list == null ? 0 : list.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The key that instantiateItem returns for a page is the view itself.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        SimpleDraweeView iv = new SimpleDraweeView(context);
        iv.setBackgroundColor(Color.BLACK);
        // FIT_CENTER scales the whole image up or down to fit the page and leaves black bars at
        // the sides or ends.
        iv.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER);
        String path = list.get(position);
        iv.setImageURI(flag == 1 ? Uri.fromFile(new File(path)) : Uri.parse("" + path));
        if (listener != null)
            iv.setOnClickListener(listener);
        // Added at full size so the picture fills the page.
        container.addView(iv, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        return iv;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
