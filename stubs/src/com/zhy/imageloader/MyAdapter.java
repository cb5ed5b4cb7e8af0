package com.zhy.imageloader;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import cn.lorvitor.R;

import com.zhy.utils.ImageLoader;
import com.zhy.utils.ViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the image picker library's MyAdapter: the picture grid. Items are file names in
 * dirPath, or (type 1) full paths where "" is the camera tile. A tap on a picture goes to the
 * OnHolderImageClickListener, a tap on its mark selects or unselects it, up to the max count.
 * The selection is shared by the adapters of one picker: a type-1 adapter starts a new one.
 */
public class MyAdapter extends BaseAdapter {

    public interface OnImageSelectedListener {
        void onImageSelected(String imageUri, boolean isAdded);

        void onMaxSelected();
    }

    private static final List<String> sSelected = new ArrayList<String>();

    private final Context mContext;
    private final List<String> mDatas;
    private final int mItemLayout;
    private final String mDirPath;
    private int mType;
    private int mMaxCount = 9;
    private ViewHolder.OnHolderImageClickListener mImageClickListener;
    private OnImageSelectedListener mSelectedListener;

    public MyAdapter(Context context, List<String> datas, int itemLayout, String dirPath) {
        mContext = context;
        mDatas = datas;
        mItemLayout = itemLayout;
        mDirPath = dirPath;
    }

    public void setType(int type) {
        mType = type;
        if (type == 1) {
            sSelected.clear();
        }
    }

    public void setMaxCount(int maxCount) {
        mMaxCount = maxCount;
    }

    public void setOnHolderImageClickListener(ViewHolder.OnHolderImageClickListener listener) {
        mImageClickListener = listener;
    }

    public void setOnImageSelectedListener(OnImageSelectedListener listener) {
        mSelectedListener = listener;
    }

    /** Absolute paths of the selected pictures, in the order they were picked. */
    public List<String> getSelectedItems() {
        return new ArrayList<String>(sSelected);
    }

    @Override
    public int getCount() {
        return mDatas.size();
    }

    @Override
    public String getItem(int position) {
        String item = mDatas.get(position);
        return mType == 1 || item.length() == 0 ? item : mDirPath + "/" + item;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(mItemLayout, parent, false);
            holder = new ViewHolder();
            holder.image = (ImageView) convertView.findViewById(R.id.id_item_image);
            holder.mark = (ImageView) convertView.findViewById(R.id.id_item_select);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final String path = getItem(position);
        ImageLoader.getInstance(3, ImageLoader.Type.LIFO).loadImage(path, holder.image);
        if (path.length() == 0) {
            holder.image.setScaleType(ImageView.ScaleType.CENTER);
            holder.image.setImageResource(android.R.drawable.ic_menu_camera);
            holder.image.clearColorFilter();
            holder.mark.setVisibility(View.GONE);
        } else {
            holder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            showSelected(holder, sSelected.contains(path));
            holder.mark.setVisibility(View.VISIBLE);
        }
        holder.image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mImageClickListener != null) {
                    mImageClickListener.onImageViewClick(holder.image, path);
                }
            }
        });
        holder.mark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggle(holder, path);
            }
        });
        return convertView;
    }

    private void toggle(ViewHolder holder, String path) {
        boolean added = !sSelected.contains(path);
        if (added && sSelected.size() >= mMaxCount) {
            if (mSelectedListener != null) {
                mSelectedListener.onMaxSelected();
            }
            return;
        }
        if (added) {
            sSelected.add(path);
        } else {
            sSelected.remove(path);
        }
        showSelected(holder, added);
        if (mSelectedListener != null) {
            mSelectedListener.onImageSelected(path, added);
        }
    }

    private static void showSelected(ViewHolder holder, boolean selected) {
        holder.mark.setImageResource(selected ? android.R.drawable.checkbox_on_background
                : android.R.drawable.checkbox_off_background);
        if (selected) {
            holder.image.setColorFilter(0x77000000);
        } else {
            holder.image.clearColorFilter();
        }
    }
}
