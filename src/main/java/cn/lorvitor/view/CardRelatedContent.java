/*
 * Binds one video card view to a VideoItem and drives its toggle button, remembering the card's
 * position and related state. set fills the thumbnail, duration, title and watch count, and styles
 * the button to match the given state. onClick flips the style and the state, then passes the
 * click to the outer listener with the position and the new state attached as tags.
 */
package cn.lorvitor.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.lorvitor.R;
import cn.lorvitor.app.Utils;
import cn.lorvitor.entity.VideoItem;
import cn.lorvitor.helper.RStringUtils;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

public class CardRelatedContent implements View.OnClickListener{
	
	/**
	 * Overwritten on each set and inverted on each click; onClick reads it to decide which style
	 * to apply.
	 */
	private boolean isRelated;
	private int position;
	private View view;
	
	private ImageView mThumb;
	private ImageView mVideoFlag;
	private TextView mDuration;
	private TextView mInfo;
	private TextView mSubInfo;
	private Button mRelate;
	
	private Drawable mNormal;
	private Drawable mSelected;
	
	private android.view.View.OnClickListener listener;
	
	/**
	 * view must be a ViewGroup holding these ids; its first child is forced to a width of 149 raw
	 * pixels, not density-scaled, and to the full parent height.
	 */
	public CardRelatedContent(View view,android.view.View.OnClickListener listener){
		this.listener = listener;
		this.view = view;
		mThumb = (ImageView) view.findViewById(R.id.video_thumb);
		mVideoFlag = (ImageView) view.findViewById(R.id.video_play);
		mDuration = (TextView) view.findViewById(R.id.video_duration);
		mInfo = (TextView) view.findViewById(R.id.video_info);
		mSubInfo = (TextView) view.findViewById(R.id.video_watchcount);
		mRelate = (Button) view.findViewById(R.id.relate);
		
		// Both button backgrounds are built once, here, and swapped by setRelated and setUnRelated
		// instead of being rebuilt on every click.
		mNormal = Utils.getGradientDrawable(0xFF5F88D2, (int) (3 * Utils.DENSITY));
		mSelected = Utils.getGradientDrawable(Color.WHITE, 0xFF5F88D2, (int) (3 * Utils.DENSITY));
		
		mRelate.setOnClickListener(this);
		
		View first = ((ViewGroup)view).getChildAt(0);
		ViewGroup.LayoutParams lps = first.getLayoutParams();
		lps.width = 149;
		lps.height = ViewGroup.LayoutParams.MATCH_PARENT;
		first.setLayoutParams(lps);
	}
	
	public void set(VideoItem videoItem,int position,boolean isRelated){
		this.isRelated = isRelated;
		this.position = position;
		if(isRelated)
			setRelated();
		else
			setUnRelated();
		
		// With a null item, only the button state and position change; the texts and image keep
		// what they last showed.
		if (videoItem != null) {
			mVideoFlag.setVisibility(View.VISIBLE);
			mDuration.setVisibility(View.VISIBLE);
			
			// The seconds value is cast to int before it is formatted as a duration.
			mDuration.setText(RStringUtils.getVideoTimeLength((int) videoItem
					.getSeconds()));
			mInfo.setText(videoItem.getTitle());
			Context ct = mSubInfo.getContext();
			mSubInfo.setText(ct.getString(R.string.watch_count,
					videoItem.getTotal_vv()));

			UrlImageViewHelper.setUrlDrawable(mThumb, videoItem.getThumburl(),
					R.drawable.relaxtv_temp);
			mThumb.setScaleType(ImageView.ScaleType.CENTER);
		}
	}

	private void setRelated(){
		mRelate.setText("已关联");
		mRelate.setTextColor(0xFF5F88D2);
		mRelate.setBackgroundDrawable(mSelected);
	}
	
	private void setUnRelated(){
		mRelate.setTextColor(Color.WHITE);
		mRelate.setText("关联");
		mRelate.setBackgroundDrawable(mNormal);
	}

	@Override
	public void onClick(View v) {
		// The style is switched from the old value before isRelated is inverted, so the style and
		// the field end up matching.
		if(isRelated)
			setUnRelated();
		else
			setRelated();
		isRelated = !isRelated;
		
		if(listener != null){
			// The outer listener reads the position from getTag() and the new related state from
			// getTag(v.getId()), where the button's own id serves as the key.
			v.setTag(position);
			v.setTag(v.getId(),isRelated);
			listener.onClick(v);
		}
	}
}
