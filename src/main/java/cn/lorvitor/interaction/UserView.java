/*
 * Fills the shared author header, made of avatar, name and post time, inside a row layout. The
 * constructor looks up three child views by id, and setupView writes the values into them. The
 * name is shown as "name 发起", with the suffix in grey.
 */
package cn.lorvitor.interaction;

import android.net.Uri;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import cn.lorvitor.R;
import cn.lorvitor.app.Config;
import cn.lorvitor.app.Utils;
import cn.lorvitor.helper.CjDate;

import com.facebook.drawee.view.SimpleDraweeView;

public class UserView{
	
	private SimpleDraweeView mHead;
	private TextView mUserName;
	private TextView mPostdate;

	public UserView(View view){
		mHead=(SimpleDraweeView)view.findViewById(R.id.imageview_main);
		mUserName=(TextView)view.findViewById(R.id.textview_content);
		mPostdate=(TextView)view.findViewById(R.id.textview_date);
	}
	public void setupView(String iconUrl,String userName,String date) {
		// A null URL becomes the string "null" before parsing.
		mHead.setImageURI(Uri.parse(""+iconUrl));
		mUserName.setText(getSpanString(""+userName,"发起"));
		// An empty date leaves the time view's existing text unchanged.
		if (!TextUtils.isEmpty(date)) {
			// A 'T' separator is turned into a space before parsing with Config.DateFormat, and
			// CjDate then formats the result.
			mPostdate.setText(CjDate.getTime(CjDate.dateFromString(date.replace("T", " "), Config.DateFormat)));
		}
		
	}
	/**
	 * Example: "Bo","发起" gives "Bo 发起". Grey covers 3 to 5, and the size span covers all 5
	 * characters.
	 */
	private SpannableString getSpanString(String ...params){
		String source=params[0]+" "+params[1];
		SpannableString ss=new SpannableString(source);
		ss.setSpan(new ForegroundColorSpan(0xffa2a2a2), params[0].length()+1, source.length(), 32);
		ss.setSpan(new AbsoluteSizeSpan(Utils.dip2px(14.5f)),0,ss.length(),32);
		return ss;
	}
	
}
