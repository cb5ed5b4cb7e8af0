/*
 * Rows are built in code rather than from a layout: a square thumbnail 64 dp wide, then a two-line
 * label of folder name and picture count. Rows are reused through convertView, and each bind hands
 * the folder's first picture to ImageLoader.getInstance(3, LIFO) for loading.
 */
package com.zhy.imageloader;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.lorvitor.R;

import com.zhy.bean.ImageFloder;
import com.zhy.utils.ImageLoader;

import java.util.List;

/**
 * Stand-in for the image picker library's ImageDirPopupList: a popup over the given content
 * view (whose ListView is id_list_dir) listing the picture folders, each with its first picture,
 * name and count. Picking one calls OnImageDirSelected.selected.
 */
public class ImageDirPopupList extends PopupWindow {

    public interface OnImageDirSelected {
        void selected(ImageFloder floder);
    }

    private OnImageDirSelected mListener;

    public ImageDirPopupList(int width, int height, final List<ImageFloder> datas, View contentView) {
        super(contentView, width, height, true);
        setBackgroundDrawable(new ColorDrawable(0xffffffff));
        setOutsideTouchable(true);
        ListView list = (ListView) contentView.findViewById(R.id.id_list_dir);
        list.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return datas.size();
            }

            @Override
            public Object getItem(int position) {
                return datas.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                LinearLayout row = (LinearLayout) convertView;
                if (row == null) {
                    Context context = parent.getContext();
                    int size = (int) (64 * context.getResources().getDisplayMetrics().density);
                    row = new LinearLayout(context);
                    row.setGravity(Gravity.CENTER_VERTICAL);
                    row.setPadding(size / 8, size / 8, size / 8, size / 8);
                    ImageView iv = new ImageView(context);
                    iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    iv.setBackgroundColor(0xffdddddd);
                    row.addView(iv, new LinearLayout.LayoutParams(size, size));
                    TextView tv = new TextView(context);
                    tv.setTextColor(0xff333333);
                    tv.setPadding(size / 4, 0, 0, 0);
                    row.addView(tv);
                }
                ImageFloder floder = datas.get(position);
                ImageLoader.getInstance(3, ImageLoader.Type.LIFO).loadImage(floder.getFirstImagePath(),
                        (ImageView) row.getChildAt(0));
                ((TextView) row.getChildAt(1)).setText(floder.getName() + "\n" + floder.getCount() + "张");
                return row;
            }
        });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mListener != null) {
                    mListener.selected(datas.get(position));
                }
            }
        });
    }

    public void setOnImageDirSelected(OnImageDirSelected listener) {
        mListener = listener;
    }
}
