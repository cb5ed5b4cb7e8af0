/*
 * Binds one chat-style list row into a FrameLayout that holds an avatar and a content bubble, and
 * serves comments, leave-message comments and private messages. The constructor looks up the child
 * views once and converts the fixed dp spacings to pixels, so each later bind only reuses them.
 * Each set method first checks whether the item belongs to the current User. Own items get
 * setRight and a disabled avatar, and other items get setLeft and a clickable avatar. The method
 * then fills in the date and the text. setCommentItem and setLeaveMsgComment also store the row
 * position in the avatar tag, which the adapters' avatar listeners read back.
 */
package cn.lorvitor.adapter;

import android.net.Uri;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.lorvitor.R;
import cn.lorvitor.app.User;
import cn.lorvitor.app.Utils;
import cn.lorvitor.entity.LeaveMsg;
import cn.lorvitor.entity.PersonalMsg;
import cn.lorvitor.entity.SuperCommentItem;

import com.facebook.drawee.view.SimpleDraweeView;

/**
 * 留言列表ViewHolder
 * 因为留言列表和联系人列表中Item具有相似的样式结构，所以统一ViewHolder
 * 设置样式，包含左右样式的设置
 *
 */
public class ChatViewHolder {

	/**
	 * 左右边样式的容器，设置左右间距之类
	 */
	private FrameLayout layout;
	/**
	 * 联系人头像或留言里user的头像
	 */
	private SimpleDraweeView mIcon;
	/**
	 * 根据主心骨容器的左右样式设置其相关的样式
	 */
	private View mChartContent;
	/**
	 * 联系人最新消息或留言信息
	 */
	private TextView content;
	/**
	 * 留言信息时间
	 */
	private TextView date;
	// 以下是相关的边框等距离值，避免过多的代码中重复计算
	private int padding;
	private int headMargin;
	private int contentMargin;
	private int iconWidth;
	// 用户名高亮颜色
	final int color = 0xffe9b939;

	/**
	 * @param v
	 *            容器
	 * @param l
	 *            头像点击事件
	 */
	public ChatViewHolder(View v, View.OnClickListener l) {
		super();
		layout = (FrameLayout)v;
		// 获取头像并为其设置点击监听事件
		mIcon = (SimpleDraweeView) v.findViewById(R.id.chart_head);
		mIcon.setOnClickListener(l);
		mChartContent = v.findViewById(R.id.chart_contents);
		content = (TextView) mChartContent.findViewById(R.id.chart_content);
		date = (TextView) mChartContent.findViewById(R.id.chart_date);
		
		// padding is 56 dp, the same distance that setLeft and setRight give as the bubble's
		// margin. It is the 10 dp head margin plus the 42 dp icon plus the 4 dp gap.
		padding = Utils.dip2px(56);
		headMargin = Utils.dip2px(10);
		contentMargin = Utils.dip2px(4);
		iconWidth = Utils.dip2px(42);
	}

	/**
	 * 设置留言列表单条留言左边样式
	 */
	private void setLeft() {
		// For the left style, the empty 56 dp goes on the right so the bubble stops short of the
		// far edge. The layout params are read, changed and set back because the same views are
		// reused from row to row.
		layout.setPadding(0, 0, padding, 0);
		FrameLayout.LayoutParams lps = (FrameLayout.LayoutParams) mIcon
				.getLayoutParams();
		lps.leftMargin = headMargin;
		lps.gravity = Gravity.LEFT;
		mIcon.setLayoutParams(lps);
		lps = (FrameLayout.LayoutParams) mChartContent.getLayoutParams();
		// The bubble margin is 4 + 42 + 10 = 56 dp. This puts the bubble just past the avatar and
		// its outer margin.
		lps.leftMargin = contentMargin + iconWidth + headMargin;
		lps.gravity = Gravity.LEFT;
		lps.height = FrameLayout.LayoutParams.WRAP_CONTENT;
		lps.width = FrameLayout.LayoutParams.WRAP_CONTENT;
		mChartContent.setLayoutParams(lps);
		mChartContent.setBackgroundResource(R.drawable.chart_left);
	}

	/**
	 * 设置留言列表单条留言右边样式
	 */
	private void setRight() {
		// This mirrors setLeft. Only right margins and RIGHT gravity are written here, with the
		// padding moved to the left side.
		layout.setPadding(padding, 0, 0, 0);
		FrameLayout.LayoutParams lps = (FrameLayout.LayoutParams) mIcon
				.getLayoutParams();
		lps.rightMargin = headMargin;
		lps.gravity = Gravity.RIGHT;
		mIcon.setLayoutParams(lps);
		lps = (FrameLayout.LayoutParams) mChartContent.getLayoutParams();
		lps.rightMargin = contentMargin + iconWidth + headMargin;
		lps.gravity = Gravity.RIGHT;
		lps.height = FrameLayout.LayoutParams.WRAP_CONTENT;
		lps.width = FrameLayout.LayoutParams.WRAP_CONTENT;
		mChartContent.setLayoutParams(lps);
		mChartContent.setBackgroundResource(R.drawable.chart_right);
	}

	/**
	 * 设置评论项
	 * 
	 * @param item
	 *            评论item
	 * @param idx
	 *            position
	 */
	public void setCommentItem(SuperCommentItem item, int idx) {
		// 如果是自己发布的评论消息，则头像不可点击
		if (item.getUrName().equals(User.getUser().getUsername())) {
			// Ownership is decided by comparing usernames here. The other two set methods compare
			// userids instead.
			setRight();
			mIcon.setEnabled(false);
		} else {
			setLeft();
			mIcon.setEnabled(true);
		}
		// Appending "" turns a null date into the text "null" rather than passing null to setText.
		date.setText(item.getDate() + "");
		content.setText(item.getContent());
		mIcon.setTag(idx);

		// The same "" guard means a null URL gives Uri.parse the string "null".
		Uri uri = Uri.parse(item.getBitmapUrl() + "");
		mIcon.setImageURI(uri);
	}

	/**
	 * 设置leaveMsgComment
	 * 
	 * @param item
	 *            leaveMsgComment
	 * @param idx
	 *            position
	 */
	public void setLeaveMsgComment(LeaveMsg.LeaveMsgComment item, int idx, View.OnLongClickListener l) {
		// 如果是自己发布的留言评论消息，则头像不可点击
		if (item.user.userid == User.getUser().userid) {
			setRight();
			mIcon.setEnabled(false);
		} else {
			setLeft();
			mIcon.setEnabled(true);
		}
		date.setText(getDate(item));
		content.setText(getLeaveMsgContent(item));
		// The long-click listener is attached on every bind. The tag idx is the row's position in
		// the adapter's flat list.
		mIcon.setOnLongClickListener(l);
		mIcon.setTag(idx);
		Uri uri = Uri.parse(item.user.headPic + "");
		mIcon.setImageURI(uri);
	}

	private String getDate(LeaveMsg.LeaveMsgComment lmc) {
		// When addTime has more than 16 characters, only characters 5 to 15 are kept. For a
		// 19-character value, that drops the first five characters and the last three. Otherwise
		// the text from LeaveMsg.getDate() is cut the same way, so that text must be at least 16
		// characters long.
		if (lmc.addTime != null && lmc.addTime.length() > 16) {
			return lmc.addTime.substring(5, 16);
		}
		return LeaveMsg.getDate().substring(5, 16);
	}

	private SpannableStringBuilder getLeaveMsgContent(LeaveMsg.LeaveMsgComment lmc) {
		SpannableStringBuilder ssb = new SpannableStringBuilder();
		ForegroundColorSpan span = new ForegroundColorSpan(color);
		String source;
		// flag 0 builds "name : content" with only the name part coloured. Any other flag builds
		// "name 回复 from : content" with both name parts coloured, so from must be non-null in that
		// case.
		if (lmc.flag == 0) {
			source = lmc.user.getUsername() + " : ";
			SpannableString tmp = new SpannableString(source);
			tmp.setSpan(span, 0, source.length(), 32);
			ssb.append(tmp);
			ssb.append(lmc.content);
		} else {
			source = lmc.user.getUsername();
			SpannableString tmp = new SpannableString(source);
			tmp.setSpan(span, 0, source.length(), 32);
			ssb.append(tmp);
			ssb.append(" 回复 ");
			source = lmc.from.getUsername() + " : ";
			tmp = new SpannableString(source);
			tmp.setSpan(new ForegroundColorSpan(color), 0, source.length(), 32);
			ssb.append(tmp);
			ssb.append(lmc.content);
		}
		return ssb;
	}

	/**
	 * 设置PersonalMsg
	 * 
	 * @param item
	 *            私信
	 */
	public void setPersonalMsg(PersonalMsg item) {
		// 如果是自己发送的私信，则头像不可点击
		if(item.getSender().userid == User.getUser().userid){
			setRight();
			mIcon.setEnabled(false);
		}else{
			setLeft();
			mIcon.setEnabled(true);
		}
		String icon = item.getSender().headPic;
		Uri uri = Uri.parse(icon+"");
		mIcon.setImageURI(uri);
        
		content.setText(item.getMessageText()+"");
		// addTime must be non-null. A value longer than 16 characters has its T replaced by a
		// space and keeps characters 5 to 15; a shorter value shows "刚刚" instead.
		if(item.getAddTime().length() >16 ){
			date.setText(item.getAddTime().replace("T", " ").substring(5, 16));
		}else{
			date.setText("刚刚");
		}		 
	}
}
