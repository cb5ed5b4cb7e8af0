/*
 * Plays one video with a header card, title and store button above three swipeable tabs. The video
 * comes from one of three inputs: a JSON feed item in the intent, a VideoItem parked in the
 * application extras, or a bare video id fetched over HTTP. onCreate runs initView, initData and
 * setupView in that order, and setupView does nothing while mEntity is null. When the video must
 * be fetched, the fetch callback fills mEntity and calls setupView again. Background results reach
 * the UI only through handler, which onDestroy clears so late callbacks are dropped. Pull and
 * touch decisions are delegated to whichever tab is showing.
 */
package cn.lorvitor.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.lorvitor.R;
import cn.lorvitor.adapter.ViewPagerFragmentAdapter;
import cn.lorvitor.app.DBApplication;
import cn.lorvitor.app.User;
import cn.lorvitor.app.Utils;
import cn.lorvitor.entity.CollectEntity;
import cn.lorvitor.entity.DbUser;
import cn.lorvitor.entity.FeedListItem;
import cn.lorvitor.entity.VideoItem;
import cn.lorvitor.fragment.video.VideoFragment1;
import cn.lorvitor.fragment.video.VideoFragment2;
import cn.lorvitor.fragment.video.VideoFragment3;
import cn.lorvitor.helper.http.CollectVideoAsync;
import cn.lorvitor.helper.http.DelCollectVideoAsync;
import cn.lorvitor.helper.http.HttpAsyncCallback;
import cn.lorvitor.helper.http.VideoAsync;
import cn.lorvitor.https.UrlUtils;
import cn.lorvitor.view.MineLayout;
import cn.lorvitor.view.PannelLoginView;
import cn.lorvitor.view.StickyLayout;
import cn.lorvitor.view.TBLayout;
import cn.lorvitor.view.video.CardVideo;
import cn.lorvitor.view.video.CardVideoTop;
import cn.lorvitor.wxapi.ShareActivity;

import com.talbetra.AtyUtils;
import com.talbetra.HttpUtils;
import com.talbetra.easyloading.ActivityTool;

import java.util.ArrayList;
import java.util.List;

public class VideoActivity extends FragmentActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener, RadioGroup.OnCheckedChangeListener, TBLayout.OnPullListener,
		StickyLayout.OnGiveUpTouchEventListener {

	private MineLayout mLayout;
	private RadioGroup rg;
	private ViewPager mViewPager;
	/**
	 * Feed item for the current video. It is null until initData or the fetch callback supplies
	 * one, and every method that reads it during clicks assumes setupView has already run.
	 */
	private FeedListItem mEntity;
	/**
	 * The video itself, reassigned together with mEntity at each point that changes the shown
	 * video.
	 */
	private VideoItem mPlayer;
	/**
	 * Refreshed on every onResume, so a login made in another screen is seen by the click
	 * handlers.
	 */
	private User ur;
	/**
	 * Seconds since the epoch of the last successful forward. It is 0 until one succeeds and
	 * drives the 10-second throttle in onClick.
	 */
	private long lastForwardTime;
	private CardVideo cardVideo;
	private CardVideoTop cardVideoTop;
	private ViewPagerFragmentAdapter fragmentAdapter;
	private TextView mTitle;
	private ImageButton mStore;
	private VideoFragment1 fm1;
	private VideoFragment2 fm2;
	private VideoFragment3 fm3;
	private ViewStub loginStub;
	private PannelLoginView loginView;
	final String tag = "VideoActivity";
	
	/**
	 * Created on the main thread in onCreate and set to null in onDestroy; each background
	 * callback checks it before posting.
	 */
	private Handler handler;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.aty_playvideo);
		this.handler = new Handler();
		this.initView();
		this.initData();
		this.setupView();
		// The list order fixes the page indexes 0, 1 and 2, which onCheckedChanged and
		// onPageSelected both map one-to-one to the radio buttons.
		List<Fragment> list = new ArrayList<Fragment>();
		fm1 = new VideoFragment1();
		fm2 = new VideoFragment2();
		fm3 = new VideoFragment3();
		list.add(fm1);
		list.add(fm2);
		list.add(fm3);
		fragmentAdapter = new ViewPagerFragmentAdapter(getSupportFragmentManager(), list);
		mViewPager.setAdapter(fragmentAdapter);
		// Only flag 1 opens the second tab; any other value, including the default 0 when the
		// extra is absent, opens the third.
		int flag = getIntent().getIntExtra("flag", 0);
		if(1 == flag) {
			mViewPager.setCurrentItem(1);
		} else {
			mViewPager.setCurrentItem(2);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		this.ur = User.getUser();
		// The stub is looked up and wrapped only once; later resumes reuse the same loginView.
		if (loginStub == null) {
			loginStub = (ViewStub) this.findViewById(R.id.pannel_login);
			loginView = new PannelLoginView(this, loginStub);
		}
		User ur = User.getUser();
		// A userid above 0 counts as logged in and hides the panel; otherwise the login panel is
		// shown over the screen.
		if (ur.userid > 0) {
			loginView.hide();
		} else {
			loginView.show();
		}
	}

	/**
	 * Enables the tabs that initView disabled and dismisses the loading view shown by initData or
	 * onItemClick. The store icon follows the local collect record, also when a related video
	 * replaces the one shown.
	 */
	private void setupView() {
		if (mEntity != null) {
			this.enableRadioGroup(true);
			cardVideo.setVideo(mEntity.video, false);
			cardVideoTop.setVideo(mEntity);
			mTitle.setText(mEntity.getTitle());
			if (CollectEntity.exists(mEntity.getElementId()) == false)
				mStore.setImageResource(R.drawable.store01);
			else
				mStore.setImageResource(R.drawable.store02);
			ActivityTool.dismiss(this);
		}
	}

	@SuppressWarnings("unused")
	private void initData() {
		// Gson returns null for a null string, so a missing "data" extra falls through to the
		// other two sources.
		String str = getIntent().getStringExtra("data");
		mEntity = DBApplication.getInstance().gson().fromJson(str, FeedListItem.class);
		if (mEntity == null) {
			// Second source: the object that startWithVideoItem parked in the application extras.
			Object obj = DBApplication.getExtra("VideoItem", true);
			if (obj != null && obj instanceof VideoItem){
				mPlayer = (VideoItem)obj;
				mEntity = VideoItem.convert(mPlayer);
			} else {
				// Last resort: fetch by id, using 0 when the extra is absent. The loading view
				// stays up until the fetch callback either calls setupView or dismisses it and
				// finishes.
				int vid = getIntent().getIntExtra("videoId", 0);
				updatePlayer(vid);
				ActivityTool.showLoading(this, R.layout.loading_view);
			}
		} else {
			this.mPlayer = mEntity.video;
		}
	}

	/**
	 * Tabs are disabled from initView until setupView has a video to show, so no tab can be picked
	 * against an empty screen.
	 */
	private void enableRadioGroup(boolean enable) {
		for (int i = 0; i < rg.getChildCount(); i++) {
			rg.getChildAt(i).setEnabled(enable);
		}
	}

	private void updatePlayer(int videoId) {
		// Views are touched only inside the posted Runnable, so the UI work always runs on the
		// main thread. A failed fetch dismisses the loading view, shows a toast and closes the
		// activity.
		new VideoAsync(videoId, new HttpAsyncCallback<VideoItem>() {
			@Override
			public void finish(boolean success,VideoItem videoItem) {
				// A null handler means the activity is already destroyed, so the result is
				// dropped.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (success) {
								mPlayer = videoItem;
								mEntity = VideoItem.convert(mPlayer);
								setupView();
								updateTabs();
							} else {
								ActivityTool.dismiss(VideoActivity.this);
								AtyUtils.showToast(VideoActivity.this,"视频不存在或已被删除");
								VideoActivity.this.finish(); 
							}
						}
					});
				}
			}
		}).async();
	}

	@Override
	public boolean headerFootReached(MotionEvent event) {
		// Asks the visible tab. The answer is false when that fragment does not implement the
		// listener (the cast throws) or when its own check throws.
		boolean flag = false;
		try {
			TBLayout.OnPullListener pl = (TBLayout.OnPullListener) fragmentAdapter
					.getItem(mViewPager.getCurrentItem());
			flag = pl.headerFootReached(event);
			return flag;
		} catch (Exception e) {
			return flag;
		}
	}

	@Override
	public boolean footerHeadReached(MotionEvent event) {
		// Same delegation as headerFootReached, with false on any exception.
		boolean flag = false;
		try {
			TBLayout.OnPullListener pl = (TBLayout.OnPullListener) fragmentAdapter
					.getItem(mViewPager.getCurrentItem());
			flag = pl.footerHeadReached(event);
			return flag;
		} catch (Exception e) {
			return flag;
		}
	}

	private void initView() {
		mLayout = (MineLayout) this.findViewById(R.id.minelayout);
		mLayout.setOnGiveUpTouchEventListener(this);
		mTitle = (TextView) this.findViewById(R.id.title_video);
		mStore = (ImageButton) this.findViewById(R.id.button1);
		mViewPager = (ViewPager) this.findViewById(R.id.viewPager);
		// Keeps the radio group in step with swipes: page n checks child n of rg, so the children
		// must stay in page order.
		mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int index) {
				RadioButton rb = (RadioButton) rg.getChildAt(index);
				rb.setChecked(true);
			}
		});
		findViewById(R.id.titlebar_return).setOnClickListener(this);
		findViewById(R.id.button2).setOnClickListener(this);
		findViewById(R.id.card_video).setOnClickListener(this);
		mStore.setOnClickListener(this);
		cardVideo = new CardVideo(findViewById(R.id.card_video));
		cardVideoTop = new CardVideoTop(findViewById(R.id.mineheader), this);
		rg = (RadioGroup) this.findViewById(R.id.radiogroup);
		rg.setOnCheckedChangeListener(this);
		enableRadioGroup(false);
		View share = findViewById(R.id.share);
		share.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.titlebar_return:
			this.finish();
			break;
		case R.id.button2:
			// The throttle works in whole seconds. With a forward at t=100, a click at t=105 gives
			// 5 < 10 and only shows a toast, while a click at t=110 goes through. A failed forward
			// leaves the time unchanged, so retrying is never blocked.
			long time = System.currentTimeMillis() / 1000;
			if (time - lastForwardTime < 10) {
				AtyUtils.showToast(VideoActivity.this, R.string.has_forward);
				return;
			}
			if (Utils.checkUser(ur, VideoActivity.this)) {
				String url = UrlUtils.shareVideo(ur.userid,""+mEntity.getElementId());
				forward(url, mEntity, 0);
			}
			break;
		case R.id.button1:
			if (Utils.checkUser(ur, VideoActivity.this)) {
				collectingVideo(mEntity);
			}
			break;
		case R.id.card_video:
			// Opens the video's own URL in WebViewActivity.
			Intent i = new Intent(this,WebViewActivity.class);
			i.putExtra("url", mEntity.video.getUrl());
			this.startActivity(i);
			break;
		case R.id.textview_content:
			// Opens the author's profile unless the author is the current user.
			if (mEntity.hasUser()) {
				DbUser dbur = mEntity.getUser();
				if (dbur.userid != ur.userid)
					startActivity(new Intent(this, ProfileActivity.class)
							.putExtra("DbUser", dbur));
			}
			break;
		case R.id.textview_content_sub:
			if (mEntity.getSubUser() != null) {
				DbUser dbur = mEntity.getSubUser();
				if (dbur.userid != ur.userid)
					startActivity(new Intent(this, ProfileActivity.class)
							.putExtra("DbUser", dbur));
			}
			break;
		case R.id.share:// Share..
			// The player is handed over through application extras; "share_video" tells
			// ShareActivity what kind of content it is sharing.
			DBApplication.putExtra("video_extra", this.mPlayer);
			Intent shareIntent = new Intent(this, ShareActivity.class).putExtra("share_direction",
					"share_video");
			startActivity(shareIntent);
			break;
		default:
			break;
		}
	}

	public void forward(final String url, final FeedListItem fli,
			final int flag) {
		// Runs on the application's executor. Only a body exactly equal to "true" counts as
		// success, and only that case stamps lastForwardTime.
		Runnable runa = new Runnable() {
			@Override
			public void run() {
				String rs = HttpUtils.httpGetString(url);
				if (rs != null && "true".equals(rs)) {
					lastForwardTime = System.currentTimeMillis() / 1000;
					forwardResult(fli, true);
				} else {
					forwardResult(fli, false);
				}
			}
		};
		DBApplication.getInstance().submit(runa);
	}

	private void forwardResult(final FeedListItem fli, final boolean success) {
		// Moves the toast to the main thread; the result is dropped after onDestroy.
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (success) {
						AtyUtils.showToast(VideoActivity.this,
								R.string.forward_success);
					} else {
						AtyUtils.showToast(VideoActivity.this,
								R.string.forward_fail);
					}
				}
			});
		}
	}

	public int getVideoId() {
		// Prefers the feed item's video, then mPlayer, and returns -1 when neither is set.
		return (mEntity != null) ? mEntity.video.getId() : (mPlayer != null) ? mPlayer.getId() : -1;
	}

	public int getVideoUrId() {
		// Same fallback as getVideoId, but returns 0 when no video is known.
		return (mEntity != null) ? mEntity.video.getUser_id() : (mPlayer != null) ? mPlayer.getUser_id() : 0;
	}

	public VideoItem getVideo() {
		// Same fallback order, returning null when no video is known.
		return (mEntity != null) ? mEntity.video : (mPlayer != null) ? mPlayer: null;
	}

	public User getUr() {
		return ur;
	}

	public void setVideoTitle() {
	};

	private void collectingVideo(final FeedListItem fli) {
		// The local collect record decides the toggle. If a record exists, the server delete is
		// called with its collected id; otherwise the video is collected. The local record, the
		// isCollected flag and the icon change only after the server call succeeds, so a failure
		// leaves them as they were.
		CollectEntity obj = CollectEntity.query(getVideoId());
		if (obj != null) {
			new DelCollectVideoAsync(obj.getCollectedId(),
					new HttpAsyncCallback<Integer>() {
						@Override
						public void finish(boolean success, Integer integer) {
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										if (success) {
											CollectEntity
													.remove(getVideoId());
											fli.video.isCollected = 0;
											mStore.setImageResource(R.drawable.store01);
											AtyUtils.showToast(VideoActivity.this,
													R.string._delete_collect_success);
										} else {
											AtyUtils.showToast(VideoActivity.this,
													R.string._delete_collect_fail);
										}
									}
								});
							}
						}
					}).async();
		} else {
			new CollectVideoAsync(fli.video.getId(), new HttpAsyncCallback<Integer>() {
				@Override
				public void finish(boolean success, final Integer integer) {
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								if (success) {
									// The integer returned by the collect call is stored with the
									// new local record.
									CollectEntity.saveFromVideoItem(fli.video,integer);
									fli.video.isCollected = 1;
									mStore.setImageResource(R.drawable.store02);
									AtyUtils.showToast(VideoActivity.this,R.string._add_collect_success);
								} else {
									AtyUtils.showToast(VideoActivity.this, R.string._add_collect_fail);
								}
							}
						});
					}
				}
			}).async();
		}
	}

	@Override
	public void onItemClick(final AdapterView<?> parent, View view, final int positionMore,
			long arg3) {
		// Adapter positions are shifted by one, so positionMore 1 maps to item 0 of fm3's list.
		int position = positionMore - 1;
		switch (parent.getId()) {
		case R.id.pullview:
			// Only the list with id pullview is handled, and items are taken from the third tab.
			VideoItem player = fm3.getItem(position);
			if (player != null) {
				mPlayer = player;
				mEntity = VideoItem.convert(mPlayer);
				ActivityTool.showLoading(this, R.layout.loading_view);
				// setupView runs 500 ms later, behind the loading view it dismisses. Meanwhile
				// updateTabs reloads the tabs at once from the already updated fields.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						VideoActivity.this.setupView();
					}
				}, 500);
				updateTabs();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Loads the tabs that already exist again for the video now shown: the tabs read the video id
	 * when they first resume, which can be before a fetch by id returns or a related video is picked.
	 */
	private void updateTabs() {
		if (fm1.getActivity() != null)
			fm1.update();
		if (fm2.getActivity() != null)
			fm2.onRefresh();
		if (fm3.getActivity() != null)
			fm3.update();
	}

	public int getStatus() {
		return mLayout.getStatus();
	}
	
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		switch (checkedId) {
		case R.id.radioButton1:
			// Skips setCurrentItem when the pager is already on that page, as when the check came
			// from a swipe through onPageSelected.
			if (mViewPager.getCurrentItem() != 0)
				mViewPager.setCurrentItem(0);
			break;
		case R.id.radioButton2:
			if (mViewPager.getCurrentItem() != 1)
				mViewPager.setCurrentItem(1);
			break;
		case R.id.radioButton3:
			if (mViewPager.getCurrentItem() != 2)
				mViewPager.setCurrentItem(2);
			break;
		default:
			break;
		}
	}
	
	@Override
	public boolean giveUpTouchEvent(MotionEvent event, int touchSlop) {
		boolean flag = false;
		try {
			// Same delegation to the visible tab as the pull callbacks, with false on any
			// exception.
			StickyLayout.OnGiveUpTouchEventListener gu = (StickyLayout.OnGiveUpTouchEventListener) fragmentAdapter
					.getItem(mViewPager.getCurrentItem());
			flag = gu.giveUpTouchEvent(event, touchSlop);
			return flag;
		} catch (Exception e) {
			return flag;
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		AtyUtils.release();
		// Clearing the handler makes every pending network callback drop its result instead of
		// touching destroyed views.
		this.handler = null;
	}
	
	/**
	 * The three starters feed the three initData sources. Here firstTime becomes the "flag" extra,
	 * so passing 1 opens the second tab.
	 */
	public static void startWithJustId(Context cx,int videoId,int firstTime) {
		if(cx != null) {
			Intent i = new Intent(cx,VideoActivity.class);
			i.putExtra("videoId",videoId);
			i.putExtra("flag", firstTime);
	    	cx.startActivity(i);
		}
	}
	
	public static void startWithFeedListItem(Context cx,FeedListItem feedListItem,int flag) {
		if(cx != null){
			Intent i = new Intent(cx, VideoActivity.class);
			// The item travels as JSON and is parsed back in initData.
			String str = DBApplication.getInstance().gson().toJson(feedListItem);
			i.putExtra("data",str);
			i.putExtra("flag",flag);
			cx.startActivity(i);
		}
	}
	
	public static void startWithVideoItem(Context cx,VideoItem videoItem) {
		if(cx != null) {
			// The object goes through application extras rather than the intent. No flag is sent,
			// so the third tab opens.
			DBApplication.putExtra("VideoItem", videoItem);
			Intent i = new Intent(cx, VideoActivity.class);
			cx.startActivity(i);
		}
	}

}
