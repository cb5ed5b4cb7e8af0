/*
 * Builds the list-row view for one discussion topic. getView inflates the topic layout and fills
 * in the title, subtitle and a count line. It hands the author icon, name and date to a UserView
 * bound to the same root. The topic object is fixed in the constructor, and getView only reads it.
 */
package cn.lorvitor.interaction;

import android.app.Activity;
import android.content.Context;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import cn.lorvitor.R;
import cn.lorvitor.app.Utils;
import cn.lorvitor.entity.ItemView;
import cn.lorvitor.interaction.entity.InteractionTopic;

public class InteractionTopicView implements ItemView{

	private TextView mTitle;
	private TextView mSubTitle;
	private TextView mCount;
	private UserView userView;
	private InteractionTopic item;
	private View mRoot;
	public InteractionTopicView(Activity aty,InteractionTopic item) {
		this.item=item;
	}
	
	@Override
	public View getView(Context context, View convertView) {
		// A fresh layout is inflated on every call, and convertView is ignored, so no row is ever
		// reused.
		mRoot = LayoutInflater.from(context).inflate(R.layout.interaction_layout_talk, null);

		mTitle=(TextView)mRoot.findViewById(R.id.detail_title);
		mSubTitle=(TextView)mRoot.findViewById(R.id.talk_subtitle);
		mCount=(TextView)mRoot.findViewById(R.id.detail_count);
		// The count string is formatted with the topic's id, not with a tally.
		mCount.setText(context.getString(R.string.talk_count,item.getId()));
		
		userView=new UserView(mRoot);
		userView.setupView(item.urIcon, item.urName, item.date);
		
		setTitle();
		return mRoot;
	}

	private void setTitle() {
		// String concatenation turns a null title or subtitle into the literal text "null".
		mTitle.setText(""+item.title);
		mSubTitle.setText(""+item.subtitle);
	}
	
	/**
	 * Joins the first two arguments with a space, greys the second part and sizes the whole
	 * string. For example, "Ann","x" gives "Ann x", with grey over 4 to 5.
	 */
	private SpannableString getTop(String ...params){
		String source=params[0]+" "+params[1];
		SpannableString ss=new SpannableString(source);
		ss.setSpan(new ForegroundColorSpan(0xffa2a2a2), params[0].length()+1, source.length(), 32);
		ss.setSpan(new AbsoluteSizeSpan(Utils.dip2px(14.5f)),0,ss.length(),32);
		return ss;
	}
	
}
