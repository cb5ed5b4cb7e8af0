/*
 * Binds either a video item or a picture-text post onto one card's thumbnail, play marker,
 * duration and two text lines, which the constructor finds once by id. Both setters ignore null
 * items. When busy is true they show the local placeholder drawable instead of loading the remote
 * thumbnail.
 */
package cn.lorvitor.view.video;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.lorvitor.R;
import cn.lorvitor.entity.PicText;
import cn.lorvitor.entity.VideoItem;
import cn.lorvitor.helper.RStringUtils;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

public class CardVideo {

    private ImageView mThumb;
    private TextView mDuration;//视频时长
    private ImageView mVideoFlag;
    private TextView mInfo, mSubInfo;

    public CardVideo(View view) {
        mThumb = (ImageView) view.findViewById(R.id.video_thumb);
        mVideoFlag = (ImageView) view.findViewById(R.id.video_play);
        mDuration = (TextView) view.findViewById(R.id.video_duration);
        mInfo = (TextView) view.findViewById(R.id.video_info);
        mSubInfo = (TextView) view.findViewById(R.id.video_watchcount);
    }

    public void setVideo(VideoItem videoItem, boolean busy) {
        if (videoItem != null) {
            mVideoFlag.setVisibility(View.VISIBLE);
            mDuration.setVisibility(View.VISIBLE);
            // Seconds are truncated to int before RStringUtils formats them.
            mDuration.setText(RStringUtils.getVideoTimeLength((int) videoItem.getSeconds()));
            mInfo.setText(videoItem.getTitle());
            Context ct = mSubInfo.getContext();
            // The watch count goes in through the watch_count format string resource.
            mSubInfo.setText(ct.getString(R.string.watch_count, videoItem.getTotal_vv()));
            if (busy) {
                mThumb.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                mThumb.setImageResource(R.drawable.relaxtv_temp);
            } else {
                UrlImageViewHelper.setUrlDrawable(mThumb, videoItem.getThumburl(), R.drawable.relaxtv_temp);
                mThumb.setScaleType(ImageView.ScaleType.CENTER);
            }
        }
    }

    public void setPicText(PicText picText, boolean busy) {
        if (picText != null) {
            // Picture-text posts get no play marker. The duration view stays visible but its text
            // is not set here, so it keeps whatever the view last showed.
            mVideoFlag.setVisibility(View.GONE);
            mDuration.setVisibility(View.VISIBLE);
            mInfo.setText(picText.getTitle());
            mSubInfo.setText(picText.getCount() + "");
            if (busy) {
                mThumb.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                mThumb.setImageResource(R.drawable.relaxtv_temp);
            } else {
                // With no photos and busy false, the thumbnail is left untouched, so a reused card
                // keeps its previous image and scale type.
                if (picText.getPhotos().size() > 0) {
                    UrlImageViewHelper.setUrlDrawable(mThumb, picText.getPhotos().get(0), R.drawable.relaxtv_temp);
                    mThumb.setScaleType(ImageView.ScaleType.CENTER);
                }
            }
        }
    }


}
