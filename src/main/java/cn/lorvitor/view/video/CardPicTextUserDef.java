/*
 * Lays a post's photos out as a three-column grid of image views inside a given FrameLayout and
 * sizes the frame to fit the rows. The frame's first child is a placeholder: setPicText hides it
 * after adding images, clearAddedView removes every child above it and shows it again, and
 * setToDefaultHeight restores a fixed height. Images are only ever added, so a reused card needs
 * clearAddedView before the next setPicText.
 */
package cn.lorvitor.view.video;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.lorvitor.R;
import cn.lorvitor.app.Utils;
import cn.lorvitor.entity.PicText;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

public class CardPicTextUserDef {

    private FrameLayout frameLayout;

    public CardPicTextUserDef(FrameLayout frameLayout) {
        this.frameLayout = frameLayout;
    }

    public void setPicText(PicText pictext, Activity aty) {
        if (frameLayout != null) {
            int imageNumbers = pictext.getPhotos().size();
            // The frame's parent must be a LinearLayout, or this cast fails.
            LinearLayout.LayoutParams lps = (LinearLayout.LayoutParams) frameLayout.getLayoutParams();
            int width = Utils.SWIDTH / 4;
            int height = width * 4 / 5;

            // Rows round up, so 7 photos give 3 rows; zero photos give a frame height of 0.
            int rows = imageNumbers % 3 == 0 ? imageNumbers / 3 : imageNumbers / 3 + 1;

            lps.height = (height + 10) * rows;

            frameLayout.setLayoutParams(lps);
            for (int i = 0; i < imageNumbers; i++) {
                ImageView iv = new ImageView(aty);
                iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                FrameLayout.LayoutParams lpsIv = new FrameLayout.LayoutParams(width, height);
                // Column is i % 3 and row is i / 3, each step adding a 10px gap; with SWIDTH 1080
                // (cell 270x216), photo 4 sits at left 280, top 226.
                int leftMargin = i % 3 * width + i % 3 * 10;
                int topMargin = i / 3 * height + i / 3 * 10;
                lpsIv.leftMargin = leftMargin;
                lpsIv.topMargin = topMargin;
                lpsIv.width = width;
                lpsIv.height = height;
                String url = pictext.getPhotos().get(i);
                UrlImageViewHelper.setUrlDrawable(iv, url, R.drawable.relaxtv_temp);
                frameLayout.addView(iv, lpsIv);
            }
            frameLayout.getChildAt(0).setVisibility(View.GONE);
        }
    }


    public void clearAddedView() {
        if (frameLayout != null) {
            if (frameLayout.getChildCount() > 1) {
                for (int i = frameLayout.getChildCount() - 1; i >= 1; i--) {
                    frameLayout.removeViewAt(i);
                }
            }

            frameLayout.getChildAt(0).setVisibility(View.VISIBLE);
        }
    }

    public void setToDefaultHeight() {
        if (frameLayout != null) {
            ViewGroup.LayoutParams lps = frameLayout.getLayoutParams();
            lps.height = Utils.dip2px(112);
            frameLayout.setLayoutParams(lps);
        }
    }

}
