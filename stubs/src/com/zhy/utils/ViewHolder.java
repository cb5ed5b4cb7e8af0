package com.zhy.utils;

import android.widget.ImageView;

/**
 * Stand-in for the image picker library's ViewHolder: the views of one grid cell of MyAdapter,
 * and the listener told when a cell's picture is tapped.
 */
public class ViewHolder {

    public interface OnHolderImageClickListener {
        void onImageViewClick(ImageView imageView, String imageUri);
    }

    public ImageView image;
    public ImageView mark;
}
