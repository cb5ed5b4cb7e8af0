/*
 * Drives the "mine" tab, which shows either a logged-in panel (name, avatar, grade badge, fan and
 * subscription counts) or a login panel, and routes taps to other screens. Daily sign-in sends
 * SignAsync with a score taken from the current streak. Its callback posts to the main thread
 * through handler to update the sign button and streak text, play a floating "+score" animation
 * and, if the grade changed, start a countdown banner driven by GradeIncreased messages. The same
 * handler polls with ResizeHead until the avatar has a height it can be sized from. handler is
 * nulled in onDestroy, and each async callback checks it before touching views.
 */
package cn.lorvitor.fragment.mine;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import cn.lorvitor.R;
import cn.lorvitor.activity.CollectListActivity;
import cn.lorvitor.activity.ContentListActivity;
import cn.lorvitor.activity.FansListActivity;
import cn.lorvitor.activity.InteractionListActivity;
import cn.lorvitor.activity.LeaveMsgListAcitivity;
import cn.lorvitor.activity.MainActivity;
import cn.lorvitor.activity.ModifyInfoActivity;
import cn.lorvitor.activity.SettingsActivity;
import cn.lorvitor.activity.WebViewActivity;
import cn.lorvitor.app.User;
import cn.lorvitor.app.Utils;
import cn.lorvitor.entity.DbUser;
import cn.lorvitor.helper.SignUtils;
import cn.lorvitor.helper.http.HttpAsyncCallback;
import cn.lorvitor.helper.http.SignAsync;
import cn.lorvitor.helper.http.UserStaticsAsync;
import cn.lorvitor.manager.MyFansManager;
import cn.lorvitor.manager.MyRssManager;
import cn.lorvitor.view.AutoResizeTextView;
import cn.lorvitor.view.GradeView;
import cn.lorvitor.view.ImageTextButton;
import cn.lorvitor.view.NotifyButton;
import cn.lorvitor.wxapi.WXEntryActivity;

import com.talbetra.AtyUtils;
import com.facebook.drawee.view.SimpleDraweeView;

public class MineFragment extends Fragment implements View.OnClickListener,
		MineSuperFragment.OnItemClickUpdateListener {
	final String tag = "MineFragment";
	private View mRoot;

	private View mEmptyPannel;
	private View mUserPannel;

	private User user;
	private Handler handler;

	private View mGradeNoti; // 升级提示界面
	private TextView mGradeUp;
	private TextView mGradeNotiDismiss;
	/**
	 * Message codes handled by handler: GradeIncreased steps the upgrade banner countdown, and
	 * ResizeHead sizes the avatar once it has been laid out.
	 */
	private final static int GradeIncreased = 12;
	private final static int ResizeHead = 13;

	private NotifyButton mCollect;
	private NotifyButton mInteraction;
	private NotifyButton mContent;
	private NotifyButton mLeaveMsg;

	private ImageTextButton mSign;
	private ImageTextButton mLoginWeixin;
	private ImageTextButton mLoginWeibo;

	private TextView mSignDays;
	private TextView mSignFly;

	private TextView mSubscribe;
	private TextView mFans;

	/**
	 * Stays null until the first successful UserStaticsAsync; staticsUsers sends the request only
	 * while it is null.
	 */
	private UserStaticsAsync.UserStatics userStatics;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Utils.log(tag, "onCreate");
		user = User.getUser();
		initHandler();
	}

	private void initHandler() {
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (msg.what == GradeIncreased) {
					// arg1 is the number of seconds left. Posted with 3, the banner shows 3, 2 and
					// 1 at one-second steps, then the message with 0 hides it.
					if (msg.arg1 == 0) {
						mGradeNoti.setVisibility(View.GONE);
					} else {
						mGradeUp.setText(getString(R.string._sign_newgrade,
								user.grade));
						mGradeNotiDismiss.setText(getSignNoti(msg.arg1));
						mGradeNoti.setVisibility(View.VISIBLE);
						// The handler re-posts the same message with one second fewer, which keeps
						// the countdown going until a click removes the pending messages.
						Message msg1 = obtainMessage(GradeIncreased,
								msg.arg1 - 1, 0);
						sendMessageDelayed(msg1, 1 * 1000);
					}
				} else if (msg.what == ResizeHead) {
					ViewGroup.LayoutParams lps = mHead.getLayoutParams();
					// Before layout the height is 0, so the message is re-sent every 200 ms until
					// the avatar has been measured.
					if (mHead.getHeight() > 0) {
						// The avatar is made square from its measured height and capped at 72dp; a
						// measured height of 90dp becomes 72dp.
						lps.width = lps.height = mHead.getHeight();
						if (lps.width > Utils.dip2px(72)) {
							lps.width = lps.height = Utils.dip2px(72);
						}
						mHead.setVisibility(View.VISIBLE);
						mHead.setLayoutParams(lps);
						// Places the badge below the avatar's centre. getHeight still returns the
						// old height, so with 200 px before and 144 px after, y is 172 plus the
						// avatar's y plus 4dp.
						mGrade.setY((mHead.getHeight() + lps.height) / 2
								+ mHead.getY() + Utils.dip2px(4));
					} else {
						sendEmptyMessageDelayed(ResizeHead, 200);
					}
				}
			}
		};
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mRoot = inflater.inflate(R.layout.fm_tab_mine, null);
		initView();
		return mRoot;
	}

	private void initView() {
		View headsLayout = findViewById(R.id.profile_userheadslayout);
		ViewGroup.LayoutParams lps = headsLayout.getLayoutParams();
		// The avatar block takes 7/20 of the screen width, for example 378 px on a 1080 px screen.
		lps.width = Utils.SWIDTH * 7 / 20;
		headsLayout.setLayoutParams(lps);
		handler.sendEmptyMessageDelayed(ResizeHead, 200);

		View mUrInfo = findViewById(R.id.include_userinfo);
		lps = mUrInfo.getLayoutParams();
		// The info header keeps a 16:9 ratio to the screen width: 1080 px wide gives 607 px after
		// integer division.
		lps.height = getResources().getDisplayMetrics().widthPixels * 9 / 16;
		mUrInfo.setLayoutParams(lps);

		mHead = (SimpleDraweeView) findViewById(R.id.user_head);
		// The avatar stays hidden until ResizeHead has sized it, so it never shows at its
		// unadjusted size.
		mHead.setVisibility(View.INVISIBLE);

		mEmptyPannel = findViewById(R.id.user_empty);
		mUserPannel = findViewById(R.id.user_info);
		findViewById(R.id.title_menubtn).setOnClickListener(this);
		findViewById(R.id.titlebar_return).setOnClickListener(this);
		mUsersBackground = (SimpleDraweeView) findViewById(R.id.users_background);
		if (!TextUtils.isEmpty(user.users_bg))
			mUsersBackground.setImageURI(Uri.parse(user.users_bg));

		mCollect = (NotifyButton) findViewById(R.id.mine_collect);
		mInteraction = (NotifyButton) findViewById(R.id.mine_interaction);
		mContent = (NotifyButton) findViewById(R.id.mine_content);
		mLeaveMsg = (NotifyButton) findViewById(R.id.mine_leavemsg);
		mSign = (ImageTextButton) findViewById(R.id.sign);

		mCollect.setOnClickListener(this);
		mInteraction.setOnClickListener(this);
		mContent.setOnClickListener(this);
		mLeaveMsg.setOnClickListener(this);
		mSign.setOnClickListener(this);

		mGradeNoti = findViewById(R.id.sign_upgrade);
		mGradeUp = (TextView) findViewById(R.id.sign_upgrade_grade);
		mGradeNotiDismiss = (TextView) findViewById(R.id.sign_upgrade_countdown);
		mGradeNotiDismiss.setOnClickListener(this);
		mGradeNoti.setVisibility(View.GONE);

		mSign.setBitmapPadding(10);
		mSign.setTextAndresId(R.string._sign, R.drawable.icon_sign);
		boolean hasSigned = SignUtils.hasSigned();

		mSignDays = (TextView) findViewById(R.id.hint_sign_days);
		// If today's sign-in is already recorded, the button shows the signed text and grey colour
		// and is disabled.
		if (hasSigned) {
			// 今日已签到
			mSign.setTextAndresId(R.string._signed, R.drawable.icon_sign);
			mSign.setBackgroundColor(signedColor);
			mSign.setEnabled(false);
		}

		// A positive streak shows the day count with the user's points; otherwise a prompt to sign
		// in with the points alone.
		int i = SignUtils.getSignDays();
		if (i > 0)
			mSignDays.setText(getString(R.string._sign_count, i, user.point));
		else
			mSignDays.setText(getString(R.string._sign_quickly, user.point));

		mSignFly = (TextView) findViewById(R.id.hint_sign_fly);
	}

	@Override
	public void onResume() {
		super.onResume();
		user = User.getUser();
		// userid 0 hands control to the host MainActivity and leaves both panels untouched. A
		// positive id shows the user panel and a negative id the login panel, after both are
		// hidden.
		if (user.userid == 0) {
			MainActivity aty = (MainActivity) getActivity();
			aty.showRssForce();
		} else {
			mUserPannel.setVisibility(View.GONE);
			mEmptyPannel.setVisibility(View.GONE);

			if (user.userid > 0) {
				mUserPannel.setVisibility(View.VISIBLE);
				initUserView();
				mUsrName.setText("" + user.getUsername());
				Uri uri = Uri.parse(user.headPic);
				mHead.setImageURI(uri);
				mHead.setScaleType(ImageView.ScaleType.FIT_XY);
				// Fills the fan and subscription counts, sending a network request only the first
				// time.
				staticsUsers();
			} else {
				mEmptyPannel.setVisibility(View.VISIBLE);
				initEmptyView();
			}
		}
	}

	/**
	 * This flag and emptyPannelInited make the lookups and listener set-up run once per view
	 * lifetime; onDestroyView resets them.
	 */
	private boolean userPannelInited;
	private AutoResizeTextView mUsrName;
	private SimpleDraweeView mHead;
	private GradeView mGrade;
	private SimpleDraweeView mUsersBackground;

	private void initUserView() {
		if (!userPannelInited) {
			mUsrName = (AutoResizeTextView) findViewById(R.id.user_name);
			mUsrName.setDrawToCenter();
			mSubscribe = (TextView) findViewById(R.id.user_concerns);
			mSubscribe.setOnClickListener(this);
			mFans = (TextView) findViewById(R.id.user_fans);
			mFans.setOnClickListener(this);

			mGrade = (GradeView) findViewById(R.id.grade);
			// The grade badge text is set only here and in the sign-in callback.
			mGrade.setText("Lv." + user.grade);
			mGrade.setColor(getResources().getColor(DbUser.getGrade(user.grade)));

			userPannelInited = true;
		}
	}

	private boolean emptyPannelInited;

	private void initEmptyView() {
		if (!emptyPannelInited) {
			findViewById(R.id.login).setOnClickListener(this);
			mLoginWeixin = (ImageTextButton) findViewById(R.id.login_weixin);
			mLoginWeibo = (ImageTextButton) findViewById(R.id.login_weibo);
			mLoginWeibo.setOnClickListener(this);
			mLoginWeixin.setOnClickListener(this);

			mLoginWeibo.setBitmapPadding((int) (Utils.DENSITY * 3));
			mLoginWeixin.setBitmapPadding((int) (Utils.DENSITY * 3));
			mLoginWeibo.setTextAndresId(R.string.weibo, R.drawable.weibo1);
			mLoginWeixin.setTextAndresId(R.string.weixin, R.drawable.weixin1);
			emptyPannelInited = true;
		}
	}

	/**
	 * Searches the inflated root, so it works only after onCreateView has set mRoot.
	 */
	private View findViewById(int id) {
		return mRoot.findViewById(id);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.titlebar_return:
			// Request code 12 is matched in onActivityResult to reload the edited background,
			// avatar and name.
			startActivityForResult(
					new Intent(getActivity(), ModifyInfoActivity.class),
					12);
			break;
		case R.id.title_menubtn:
			startActivity(new Intent(getActivity(), SettingsActivity.class));
			break;
		case R.id.login:
			startActivity(new Intent(getActivity(), WXEntryActivity.class));
			break;
		case R.id.login_weixin:
			startActivity(new Intent(getActivity(), WXEntryActivity.class)
					.putExtra("login_type", "weixin"));
			break;
		case R.id.login_weibo:
			startActivity(new Intent(getActivity(), WXEntryActivity.class)
					.putExtra("login_type", "weibo"));
			break;
		case R.id.user_concerns:
			startActivity(new Intent(getActivity(), FansListActivity.class)
					.putExtra("flag", 0));
			break;
		case R.id.user_fans:
			startActivity(new Intent(getActivity(), FansListActivity.class)
					.putExtra("flag", 1));
			break;

		case R.id.mine_collect:
			startActivity(new Intent(getActivity(), CollectListActivity.class));
			break;
		case R.id.mine_interaction:
			startActivity(new Intent(getActivity(),
					InteractionListActivity.class));
			break;
		case R.id.mine_content:
			startActivity(new Intent(getActivity(), ContentListActivity.class));
			break;
		case R.id.mine_leavemsg:
			startActivity(new Intent(getActivity(),
					LeaveMsgListAcitivity.class));
			break;
		case R.id.sign:
			// 需要登录
			if (user.userid <= 0) {
				AtyUtils.showToast(getActivity(), R.string.user_empty);
				return;
			}
			if (SignUtils.hasSigned()) { // 今天已经签到过
				mSign.setEnabled(false);
				return;
			}
			int days = SignUtils.getSignDays();
			// The score comes from the streak length before this sign-in is saved.
			sign(SignUtils.getScore(days));
			break;
		case R.id.sign_upgrade_countdown:
			handler.removeMessages(GradeIncreased);
			mGradeNoti.setVisibility(View.GONE);
			startActivity(new Intent(getActivity(), WebViewActivity.class)
					.putExtra("url", "http://www.baidu.com"));
			break;
		}

	}

	private void sign(final int score) {
		// The grade before the request is captured so the callback can tell whether signing raised
		// it.
		final int grade = user.grade;
		new SignAsync(score, new HttpAsyncCallback<User>() {
			@Override
			public void finish(final boolean success, User ur) {
				// A null handler means the fragment was destroyed, so the result is dropped
				// without touching views.
				if (handler != null) {
					// Compares with the grade held before signing: ur is the cached User that
					// SignAsync updated, the same object as user.
					final boolean gradeIncreased = grade != ur.grade;
					user = ur;
					// View updates are posted to the handler's thread because the callback may
					// arrive on another thread.
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (success) {
								// The day is saved before the streak is read again, so the text
								// shows the new count.
								SignUtils.saveASign();
								int i = SignUtils.getSignDays();
								mSignDays.setText(getString(
										R.string._sign_count, i, user.point));
								mSign.setTextAndresId(R.string._signed,
										R.drawable.icon_sign);
								mSign.setBackgroundColor(signedColor);
								mGrade.setText("Lv." + user.grade);
								startAnimation(score);

								// grade increased
								if (gradeIncreased) {
									// arg1 of 3 starts a three-second upgrade banner countdown.
									handler.obtainMessage(GradeIncreased, 3, 0)
											.sendToTarget();
								}
							} else {
								AtyUtils.showToast(getActivity(),
										getString(R.string._sign_fail));
							}
						}
					});
				}
			}

		}).async();
	}

	@Override
	public void updateButton(MineSuperFragment fm) {
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Nulling handler tells pending sign, statistics and animation callbacks to skip their
		// view work.
		handler = null;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		userPannelInited = false;
		emptyPannelInited = false;
		if (mSign != null)
			mSign.release();
		if (mLoginWeixin != null) {
			mLoginWeixin.release();
			mLoginWeibo.release();
		}
	}

	private final int signedColor = 0xFFD8D8D8;
	private final int unSignedColor = 0xFFFF7742;

	public void startAnimation(int score) {
		// First 600 ms phase: the "+score" label fades in, grows from 0.1 to 1.2 scale and moves
		// to y equal to a third of its height.
		mSignFly.setText("+" + score);
		mSignFly.setVisibility(View.VISIBLE);
		ObjectAnimator animAlpla = ObjectAnimator.ofFloat(mSignFly, "alpha",
				0F, 1F);
		ObjectAnimator animScaleX = ObjectAnimator.ofFloat(mSignFly, "scaleX",
				0.1F, 1.2F);
		ObjectAnimator animScaleY = ObjectAnimator.ofFloat(mSignFly, "scaleY",
				0.1F, 1.2F);
		float x = mSignFly.getX();
		float height = mSignFly.getHeight();
		ObjectAnimator animTransY = ObjectAnimator.ofFloat(mSignFly, "y", x,
				height / 3);

		AnimatorSet set = new AnimatorSet();
		set.play(animAlpla).with(animScaleX).with(animScaleY).with(animTransY);
		set.setInterpolator(new DecelerateInterpolator());
		set.setDuration(600);
		set.start();
		if (handler != null) {
			// Starts 800 ms after the first phase, 200 ms after it ends: the label grows from 1.2
			// to 1.6, then fades out and shrinks to 0.2, with each step lasting 200 ms.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					AnimatorSet set = new AnimatorSet();
					ObjectAnimator animAlpla = ObjectAnimator.ofFloat(mSignFly,
							"alpha", 1F, 0F);
					ObjectAnimator animScaleX = ObjectAnimator.ofFloat(
							mSignFly, "scaleX", 1.2F, 0.2F);
					ObjectAnimator animScaleY = ObjectAnimator.ofFloat(
							mSignFly, "scaleY", 1.2F, 0.2F);

					ObjectAnimator scaleX = ObjectAnimator.ofFloat(mSignFly,
							"scaleX", 1.2F, 1.6F);
					ObjectAnimator scaleY = ObjectAnimator.ofFloat(mSignFly,
							"scaleY", 1.2F, 1.6F);

					set.play(scaleX).with(scaleY);
					set.play(animAlpla).after(scaleY);
					set.play(animScaleX).after(scaleY);
					set.play(animScaleY).after(scaleY);
					set.setInterpolator(new AccelerateInterpolator());
					set.setDuration(200);
					set.start();
				}
			}, 800);
		}
	}

	private SpannableString getSignNoti(int second) {
		String str = "点击了解等级权限\n(" + second + "秒后关闭)";
		SpannableString ss = new SpannableString(str);
		// Index 9 is the opening parenthesis after the eight-character prompt and newline, so only
		// the "(N秒后关闭)" countdown text is drawn at 12dp.
		ss.setSpan(new AbsoluteSizeSpan(12, true), 9, str.length(), 32);
		return ss;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (12 == requestCode && resultCode == Activity.RESULT_OK) {
			user = User.getUser();
			if (!TextUtils.isEmpty(user.users_bg))
				mUsersBackground.setImageURI(Uri.parse(user.users_bg));
			if (!TextUtils.isEmpty(user.headPic))
				mHead.setImageURI(Uri.parse(user.headPic));
			mUsrName.setText(user.getUsername());
		}
	}

	private void staticsUsers() {
		if (userStatics != null) {
			// With cached statistics each count shows the larger of the local manager size and the
			// server value; 5 local fans and 8 from the server show 8.
			int fansCount = Math.max(MyFansManager.getInstance().size(),
					userStatics.fansCount);
			mFans.setText(getString(R.string._fans_count, fansCount));
			int rssCount = Math.max(MyRssManager.getInstance().size(),
					userStatics.rssCount);
			mSubscribe.setText(getString(R.string._concerns_count, rssCount));
		} else {
			// Local counts are shown at once while the statistics request is in flight.
			setDefaultUserStatics();
			new UserStaticsAsync(User.getUser().userid,
					new HttpAsyncCallback<UserStaticsAsync.UserStatics>() {
						@Override
						public void finish(final boolean success,
								UserStaticsAsync.UserStatics userStatics) {
							if (handler != null) {
								if (success) {
									MineFragment.this.userStatics = userStatics;
									// When the local subscription count differs from the server's,
									// MyRssManager is asked to resync.
									if (MyRssManager.getInstance().size() != userStatics.rssCount) {// 同步一下
										MyRssManager.getInstance().async(
												userStatics.rssCount + 1, null);
									}
								}
								handler.post(new Runnable() {
									@Override
									public void run() {
										if (success) {
											// On success userStatics is now set, so this call
											// takes the cached branch and sends no second request.
											staticsUsers();
										} else {
											setDefaultUserStatics();
										}
									}
								});
							}
						}
					}).async();
		}
	}

	private void setDefaultUserStatics() {
		int c = MyFansManager.getInstance().size();
		mFans.setText(getString(R.string._fans_count, c));
		c = MyRssManager.getInstance().size();
		mSubscribe.setText(getString(R.string._concerns_count, c));
	}

	@Override
	public void onDetach() {
		super.onDetach();
		Utils.log(tag, "onDetach");
	}
}
