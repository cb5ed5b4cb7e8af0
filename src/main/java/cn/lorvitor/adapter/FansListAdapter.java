/*
 * Shows DbUser rows, each with an avatar, a name and a follow toggle, and runs follow or unfollow
 * requests from that toggle. getView binds a reused Holder and stores the row's position in it, so
 * Holder.onClick reads the user at that position. The toggle icon depends on MyRssManager
 * membership and on whether the row is the signed-in user. followUser and unFollowUser submit an
 * HTTP request to DBApplication and update MyRssManager on success. Both then call delResult,
 * which posts a toast and, on success, a refresh through the Handler made in the constructor.
 */
package cn.lorvitor.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Handler;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import cn.lorvitor.R;
import cn.lorvitor.app.DBApplication;
import cn.lorvitor.app.User;
import cn.lorvitor.app.Utils;
import cn.lorvitor.entity.DbUser;
import cn.lorvitor.https.UrlUtils;
import cn.lorvitor.manager.MyRssManager;

import com.talbetra.AtyUtils;
import com.talbetra.HttpUtils;
import com.talbetra.StreamUtils;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import java.io.InputStream;
import java.util.List;

/**
 * 粉丝列表和关注列表适配器
 * 
 */
@SuppressLint("InflateParams")
public class FansListAdapter extends BaseAdapter {

	/**
	 * 粉丝列表和关注列表
	 */
	private List<DbUser> list;
	/**
	 * 执行上下文
	 */
	private Activity aty;
	/**
	 * UI线程handler
	 */
	private Handler handler;
	/**
	 * 本用户
	 */
	private User urme;
	/**
	 * 标志着是粉丝列表还是关注列表
	 */
	public int flag = 0;

	public FansListAdapter(List<DbUser> l, Activity a) {
		super();
		this.list = l;
		this.aty = a;
		// Handler() with no arguments binds to the calling thread's Looper. The adapter must
		// therefore be built on a thread that has one, such as the main thread, for delResult's
		// posts to reach the UI.
		handler = new Handler();
		this.urme = User.getUser();
	}

	@Override
	public int getCount() {
		return (list == null) ? 0 : list.size();
	}

	@Override
	public DbUser getItem(int position) {
		return (list == null) ? null : list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		Holder holder = null;
		// 获得相应位置的粉丝
		DbUser ur = list.get(position);
		// 判断相应的容器是否为空或者tag是否为空
		if (v == null || v.getTag() == null) {
			v = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.listitem_fans, null);
			holder = new Holder();
			holder.head = (ImageView) v.findViewById(R.id.imageview);
			holder.name = (TextView) v.findViewById(R.id.fans_name);
			holder.status = (ImageButton) v.findViewById(R.id.fans_status);
			holder.status.setOnClickListener(holder);
			v.setTag(holder);
		} else {
			holder = (Holder) v.getTag();
		}
		// The position is rewritten on every bind because the same Holder is reused for other
		// rows.
		holder.position = position;
		// 设置对应的姓名
		if(flag == 0){
			// When flag is 0, only the name is shown. Any other flag value adds the self intro on
			// a second line when the intro is non-empty.
			holder.name.setText(ur.getUsername()+"");
		}else{
			if(TextUtils.isEmpty(ur.getSelfIntro())){
				holder.name.setText(ur.getUsername()+"");
			}else{
				String name = ur.getUsername() + "\r\n" + ur.getSelfIntro();
				SpannableString ss = new SpannableString(name);
				// The span starts at the end of the username, so it covers the "\r\n" and the
				// intro. Its size is 13.5 × DENSITY px, for example 27 px when DENSITY is 2.
				ss.setSpan(new AbsoluteSizeSpan((int)(13.5 * Utils.DENSITY))
						, ur.getUsername().length(), name.length(), 32);
				holder.name.setText(ss);
			}
		}
		// 设置对应的头像
		UrlImageViewHelper.setUrlDrawable(holder.head, ur.headPic, R.drawable.head0);

		// 判断关注按钮显示样式
		if ((!MyRssManager.getInstance().contains(ur))
				&& (urme.convert().userid != ur.userid)) {
			// The concern icon shows only for users who are not followed and are not the signed-in
			// user. The signed-in user's own row always gets the unconcern icon.
			holder.status.setImageResource(R.drawable.concern);
		} else {
			holder.status.setImageResource(R.drawable.unconcern);
		}
		return v;
	}

	private class Holder implements View.OnClickListener {
		/**
		 * 头像
		 */
		ImageView head;
		/**
		 * 名字
		 */
		TextView name;
		/**
		 * 关注或者取消关注按钮
		 */
		ImageButton status;
		/**
		 * 标识位置
		 */
		int position;

		@Override
		public void onClick(View v) {
			// Nothing happens unless Utils.checkUser accepts urme in this Activity.
			if (Utils.checkUser(urme, aty)) {
				DbUser ur = list.get(position);
				if (urme.convert().userid == ur.userid) {
					// 若粉丝是自己，则提示不能关注自己
					status.setImageResource(R.drawable.unconcern);
					AtyUtils.showToast(aty, R.string.can_not_concern_yourself);
				} else {
					// 已关注则取消关注，否则进行关注
					if (MyRssManager.getInstance().contains(ur)) {
						unFollowUser(urme, ur);
					} else {
						followUser(urme, ur);
					}
				}
			}
		}
	}

	protected void unFollowUser(final User ur, final DbUser dbur) {
		final String url = UrlUtils.unFollowUser(ur.userid,
				dbur.userid);

		Runnable runa = new Runnable() {
			@Override
			public void run() {
				InputStream ins = null;
				ins = HttpUtils.httpGet(url);
				if (ins == null) {
					delResult(false, false);
				} else {
					String rs = StreamUtils.stream2String(ins);
					// Unfollow counts as a success only when the response body is exactly "true".
					// Any other body, or no stream at all, reports failure.
					if (rs != null && "true".equals(rs)) {
						MyRssManager.getInstance().remove(dbur);
						delResult(false, true);
					} else {
						delResult(false, false);
					}
				}
			}
		};
		// The request runs inside the Runnable handed to DBApplication, and the UI is only touched
		// later through delResult.
		DBApplication.getInstance().submit(runa);
	}

	protected void followUser(final User ur, final DbUser dbur) {
		final String url = UrlUtils.followUser(ur.userid, dbur.userid);
		Runnable runa = new Runnable() {
			@Override
			public void run() {
				InputStream ins = null;
				ins = HttpUtils.httpGet(url);
				if (ins == null) {
					delResult(true, false);
				} else {
					String rs = StreamUtils.stream2String(ins);
					// Follow counts as a success for any non-null body other than "error". This
					// rule is looser than the one for unfollow.
					if (rs != null && !"error".equals(rs)) {
						MyRssManager.getInstance().add(dbur);
						delResult(true, true);
					} else {
						delResult(true, false);
					}
				}
			}
		};
		DBApplication.getInstance().submit(runa);
	}

	private void delResult(final boolean concern, final boolean result) {
		// concern selects the follow or unfollow message, and result selects success or failure.
		// Both are final so the posted Runnable can read them.
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					int msgid;
					if (result) {
						if (concern) {
							msgid = R.string.concern_success;
						} else {
							msgid = R.string.unfollow_success;
						}
						// The refresh runs only on success, so getView re-reads MyRssManager and
						// redraws the toggle icons.
						notifyDataSetChanged();
					} else if (concern) {
						msgid = R.string.concern_fail;
					} else {
						msgid = R.string.unfollow_fail;
					}
					AtyUtils.showToast(aty, msgid);
				}
			});
		}
	}
}
