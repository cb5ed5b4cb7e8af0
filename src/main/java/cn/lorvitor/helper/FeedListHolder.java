/*
 * Binds one feed list row to a FeedListItem and handles its clicks: collecting and uncollecting,
 * forwarding, and opening the player, detail or profile screens. The constructor finds the row's
 * views, registers itself as their listener and builds the card helpers. setFeedListItem must run
 * before any click, because onClick reads the current item. Network work runs off the main thread,
 * and UI changes are posted back through the Handler made in the constructor, which binds to the
 * constructing thread's looper.
 */
package cn.lorvitor.helper;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.lorvitor.R;
import cn.lorvitor.activity.ProfileActivity;
import cn.lorvitor.activity.VideoActivity;
import cn.lorvitor.activity.WebViewActivity;
import cn.lorvitor.app.DBApplication;
import cn.lorvitor.app.User;
import cn.lorvitor.app.Utils;
import cn.lorvitor.entity.CollectEntity;
import cn.lorvitor.entity.DbUser;
import cn.lorvitor.entity.FeedListItem;
import cn.lorvitor.entity.PicText;
import cn.lorvitor.helper.http.CollectPictextAsync;
import cn.lorvitor.helper.http.CollectVideoAsync;
import cn.lorvitor.helper.http.DelCollectVideoAsync;
import cn.lorvitor.helper.http.HttpAsyncCallback;
import cn.lorvitor.https.UrlUtils;
import cn.lorvitor.view.video.CardPicTextUserDef;
import cn.lorvitor.view.video.CardVideo;
import cn.lorvitor.view.video.CardVideoTop;

import com.talbetra.AtyUtils;
import com.talbetra.HttpUtils;

import java.util.Map;

public class FeedListHolder implements View.OnClickListener {

	private Activity activity;
	public View view;
	private FeedListItem item;
	public ImageButton button1, button2;
	private TextView contentTitle2;// 图文居中标题
	/**
	 * Maps element id to the epoch second of the last successful forward. The map comes from the
	 * caller, so every holder given the same map shares one throttle.
	 */
	private Map<Integer, Long> mForwardMap;

	public CardVideo cardVideo;
	public CardVideoTop cardTop;
	public CardPicTextUserDef cardPicTextUserDef;// 图文自定义
	private Handler handler;

	public FeedListHolder(Activity activity, View view, Map<Integer, Long> forwardMap) {
		this.activity = activity;
		this.view = view;
		mForwardMap = forwardMap;

		button1 = (ImageButton)view.findViewById(R.id.button1);
		button2 = (ImageButton)view.findViewById(R.id.button2);
		contentTitle2 = (TextView)view.findViewById(R.id.textview_content_title2);

		Button comments = (Button)view.findViewById(R.id.button4);
		comments.setOnClickListener(this);
		button1.setOnClickListener(this);
		button2.setOnClickListener(this);

		View videoView = view.findViewById(R.id.card_video);
		videoView.setOnClickListener(this);

		cardVideo = new CardVideo(videoView);
		cardTop = new CardVideoTop(view, this);
		cardPicTextUserDef = new CardPicTextUserDef((FrameLayout)view.findViewById(R.id.listitem_centerframelayout));

		handler = new Handler();
	}

	/**
	 * 是我发表的内容
	 */
	public void setIsMineContent() {
		// Changes the collect button's layout params in place and hides the forward button, so own
		// content offers no forward action here.
		RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams)button1.getLayoutParams();
		params1.leftMargin = 0;
		button2.setVisibility(View.GONE);
	}

	public void setFeedListItem(FeedListItem item, boolean busy) {
		this.item = item;
		// 图文自定义
		boolean isPicTextUserDef = false;
		// A picture-text item whose type is not 0 is drawn by the custom card instead of
		// CardVideo; videos never take this path.
		if (!item.isVideo() && item.pictext.getType() != 0) {
			isPicTextUserDef = true;
		}

		if (!isPicTextUserDef) {
			if (item.isVideo()) {
				cardVideo.setVideo(item.video, busy);
			} else {
				cardVideo.setPicText(item.pictext, busy);
			}
		}

		cardTop.setVideo(item);

		// 设置收藏按钮
		button1.setImageResource(item.isCollected() ? R.drawable.store02 : R.drawable.store01);

		// 图文自定义
		cardPicTextUserDef.clearAddedView();
		if (isPicTextUserDef) {
			cardTop.hideTitle(true);
			cardPicTextUserDef.setPicText(item.pictext, activity);
			contentTitle2.setVisibility(View.VISIBLE);
			contentTitle2.setText(item.pictext.getTitle());
		} else {
			// Undoes what a custom item may have set: the top title shows again, the custom frame
			// goes back to its default height, and the centred title is hidden.
			cardTop.hideTitle(false);// 重置
			cardPicTextUserDef.setToDefaultHeight();
			contentTitle2.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		User ur = User.getUser();
		switch (v.getId()) {
			case R.id.button2:
				if (Utils.checkUser(ur, activity)) {
					// With no entry, elapsed stays at the current epoch seconds, far above 10, so
					// a first forward always passes. With last = 1000 and now 1005, the 5-second
					// gap shows the already-forwarded toast.
					Long last = mForwardMap.get(item.getElementId());
					long elapsed = System.currentTimeMillis() / 1000;
					if (last != null) {
						elapsed = elapsed - last;
					}
					// 10秒内不能重复转发
					if (elapsed < 10) {
						AtyUtils.showToast(activity, R.string.has_forward);
					} else {
						if (item.isVideo()) {
							forwardVideo(item);
						} else {
							forwardPictext(item);
						}
					}

				}
				break;
			case R.id.button1:
				if (Utils.checkUser(ur, activity)) {
					if (item.isVideo()) {
						collectingVideo();
					} else {
						collectingPictext();
					}
				}
				break;
			case R.id.card_video:
				if (item.isVideo()) {
					goPlayActivity(item);
				} else {
					goPicTextDetailActivity(item, false);
				}
				break;
			// Type 0 opens the row's main user and type 1 the sub user.
			case R.id.textview_content:
			case R.id.imageview_main:
				startProfileActivity(item, 0);
				break;
			case R.id.imageview_sub:
			case R.id.textview_content_sub:
				startProfileActivity(item, 1);
				break;
			case R.id.button4:
				if (item.isVideo()) {
					goVideoActivity(item, true);
				} else {
					goPicTextDetailActivity(item, true);
				}
				break;
		}
	}

	/**
	 * 收藏或取消收藏 视频
	 */
	private void collectingVideo() {
		// A local collect record decides the direction: if one exists, it is deleted on the server
		// by its collected id; if not, the video is added.
		CollectEntity obj = CollectEntity.query(item.getElementId());
		if (obj != null) {
			new DelCollectVideoAsync(obj.getCollectedId(), new HttpAsyncCallback<Integer>() {

				@Override
				public void finish(final boolean success, Integer integer) {
					if (handler != null)
						handler.post(new Runnable() {

							@Override
							public void run() {
								if (success) {
									// The local record and the item's flag change only on success
									// and on the handler's thread, so the icon follows the
									// server's answer.
									CollectEntity.remove(item.getElementId());
									item.video.isCollected = 0;
									button1.setImageResource(item.isCollected() ? R.drawable.store02 : R.drawable.store01);
									AtyUtils.showToast(activity, R.string._delete_collect_success);
								} else {
									AtyUtils.showToast(activity, R.string._delete_collect_fail);
								}
							}
						});
				}

			}).async();
		} else {
			new CollectVideoAsync(item.video.getId(), new HttpAsyncCallback<Integer>() {

				@Override
				public void finish(final boolean success, final Integer integer) {
					if (handler != null)
						handler.post(new Runnable() {

							@Override
							public void run() {
								if (success) {
									// The server's integer result is passed into the new local
									// record.
									CollectEntity.saveFromVideoItem(item.video, integer);
									AtyUtils.showToast(activity, R.string._add_collect_success);
									item.video.isCollected = 1;
									button1.setImageResource(item.isCollected() ? R.drawable.store02 : R.drawable.store01);
								} else {
									AtyUtils.showToast(activity, R.string._add_collect_fail);
								}
							}
						});
				}

			}).async();
		}
	}

	/**
	 * 收藏或取消收藏 图文
	 */
	private void collectingPictext() {
		// Direction again comes from the local record: none yet means add, and the same flag later
		// picks the toast texts.
		final boolean add = !CollectEntity.exists(item.getElementId());
		new CollectPictextAsync(item.pictext, add, new HttpAsyncCallback<PicText>() {

			@Override
			public void finish(final boolean success, final PicText picText) {
				if (handler != null) {
					// Unlike the video path, this updates the local record and the item's
					// collected flag from the returned PicText before posting. It does so on the
					// callback's thread and whatever success says; only the icon and toast wait
					// for the handler.
					if (picText.isCollected()) {
						CollectEntity.saveFromPicText(picText);
					} else {
						CollectEntity.remove(picText.getId());
					}
					item.pictext.setCollected(picText.isCollected());
					handler.post(new Runnable() {

						@Override
						public void run() {
							if (success) {
								button1.setImageResource(item.isCollected() ? R.drawable.store02 : R.drawable.store01);

								int id = add ? R.string._add_collect_success : R.string._delete_collect_success;
								AtyUtils.showToast(activity, id);
							} else {
								int id = add ? R.string._add_collect_fail : R.string._delete_collect_fail;
								AtyUtils.showToast(activity, id);
							}
						}
					});
				}
			}
		}).async();
	}

	/**
	 * 图文详情
	 */
	private void goPicTextDetailActivity(FeedListItem fi, boolean comment) {
		if (activity != null) {
			PicText pt = fi.pictext;
			// The detail screen gets the feed item's add time as the creation date, written into
			// the item's own PicText object.
			pt.setCreatedate(fi.addTime);
			PicText.startDetailActivity(activity, pt, comment);
		}
	}

	/**
	 * 视频详情
	 */
	private void goVideoActivity(FeedListItem item, boolean comment) {
		VideoActivity.startWithFeedListItem(activity, item, comment ? 1 : 0);
	}

	/**
	 * 视频播放
	 */
	private void goPlayActivity(FeedListItem item) {
		// Playback opens the video URL in WebViewActivity.
		Intent intent = new Intent(activity, WebViewActivity.class);
		intent.putExtra("url", item.video.getUrl());
		activity.startActivity(intent);
	}

	/**
	 * 个人资料
	 */
	private void startProfileActivity(FeedListItem fi, int type) {
		User ur = User.getUser();
		DbUser dbur = null;
		// Type 0 uses the main user only when the item has one; type 1 uses the sub user.
		if (fi.hasUser() && type == 0) {
			dbur = fi.getUser();
		} else if (type == 1) {
			dbur = fi.getSubUser();
		}

		// Inside a profile screen already showing this user, nothing opens, so the same profile is
		// not stacked again.
		if (dbur != null && activity instanceof ProfileActivity) {
			ProfileActivity atyProfile = (ProfileActivity)activity;
			DbUser profileUr = atyProfile.getDbUser();
			if (profileUr != null) {
				if (dbur.userid == profileUr.userid) {// 已在当前了
					return;
				}
			}
		}

		// The logged-in user's own profile is never opened from a row.
		if (dbur != null && dbur.userid != ur.userid && activity != null) {
			activity.startActivity(new Intent(activity, ProfileActivity.class).putExtra("DbUser", dbur));
		}
	}

	/**
	 * 转发视频
	 */
	public void forwardVideo(final FeedListItem fli) {
		final User ur = User.getUser();
		String url = UrlUtils.shareVideo(ur.userid, fli.getElementId() + "");
		forward(url, fli, 0);
	}

	/**
	 * 转发图文
	 */
	public void forwardPictext(FeedListItem fli) {
		final User ur = User.getUser();
		String url = UrlUtils.sharePictext(ur.userid, fli.getElementId());
		forward(url, fli, 1);
	}

	/**
	 * Runs the share request on the application's executor. Only a body exactly equal to "true"
	 * counts as success; null or anything else is a failure.
	 */
	public void forward(final String url, final FeedListItem fli, final int type) {
		Runnable task = new Runnable() {

			@Override
			public void run() {
				String rs = HttpUtils.httpGetString(url);
				if (rs != null && "true".equals(rs)) {
					forwardResult(fli, true);
				} else {
					forwardResult(fli, false);
				}
			}
		};
		DBApplication.getInstance().submit(task);
	}

	private void forwardResult(final FeedListItem fli, final boolean success) {
		if (handler != null) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					if (success) {
						// The time is recorded only after a success, so a failed forward does not
						// start the 10-second throttle.
						mForwardMap.put(fli.getElementId(), System.currentTimeMillis() / 1000);
						AtyUtils.showToast(activity, R.string.forward_success);
					} else {
						AtyUtils.showToast(activity, R.string.forward_fail);
					}
				}
			});
		}
	}
}
