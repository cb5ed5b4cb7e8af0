/*
 * Shows one picture-and-text article. A web fragment in the header area holds the article body,
 * and a pager below holds the comment and recommendation fragments, with a radio group kept in
 * step with the pager. The article passed in the intent is shown at once and then refreshed from
 * the network, and the refreshed copy supplies the content URL handed to the web fragment. The
 * collect button toggles the article's collected state on the server and mirrors the result in the
 * local collection. The handler links every async callback to the activity: onDestroy nulls it, so
 * late results are dropped.
 */
package cn.lorvitor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.lorvitor.R;
import cn.lorvitor.adapter.ViewPagerFragmentAdapter;
import cn.lorvitor.app.User;
import cn.lorvitor.app.Utils;
import cn.lorvitor.entity.CollectEntity;
import cn.lorvitor.entity.PicText;
import cn.lorvitor.fragment.pictext.PicTextCommentFragment;
import cn.lorvitor.fragment.pictext.PicTextRecommandFragment;
import cn.lorvitor.fragment.pictext.PictextTypeWebFragment;
import cn.lorvitor.helper.http.CollectPictextAsync;
import cn.lorvitor.helper.http.HttpAsyncCallback;
import cn.lorvitor.helper.http.PicTextAsync;
import cn.lorvitor.view.PannelLoginView;
import cn.lorvitor.view.StickyLayout;
import cn.lorvitor.view.TBLayout;
import cn.lorvitor.wxapi.ShareActivity;

import com.talbetra.AtyUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 图文详情页（含下拉刷新）
 */
public class PicTextDetailWebActivity extends FragmentActivity implements
		TBLayout.OnPullListener, TBLayout.OnContentChangedListener,
		ViewPager.OnPageChangeListener, RadioGroup.OnCheckedChangeListener,
		View.OnClickListener {
	static final String tag = "PicTextDetailWebActivity";
	private TextView mTitle;
	private PicText item;
	private TBLayout mLayout;
	private ViewPager mTabViewPager;
	private RadioButton rb1, rb2, rb3;
	private RadioGroup rg;
	private Handler handler;
	private List<Fragment> list = new ArrayList<Fragment>();
	private ViewPagerFragmentAdapter adapter;
	/**
	 * Mirrors whether the article is in the collection; it chooses both the add or remove request
	 * and the toast text, and it flips only after a successful request.
	 */
	private boolean isCollected = false;
	private ViewStub loginStub;
	private PannelLoginView loginView;

	/**
	 * true代表添加了评论
	 */
	private boolean addComment = false;
	private ImageView mInt;
	private FragmentManager fm;
	private PictextTypeWebFragment fmWeb;
	private PicTextCommentFragment fmComment;
	private PicTextRecommandFragment fmRecommand;

	/**
	 * true已经获取了，不需要再从网络获取
	 */
	private boolean isContentLoaded = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.aty_pictext_detail_web);
		try {
			// A missing extra, or one that is not a PicText, ends the activity before any view
			// work, since every later step reads item.
			item = (PicText) getIntent().getSerializableExtra("PicText");
			addComment = getIntent().getBooleanExtra("addComment", false);
		} catch (Exception e) {
			finish();
			return;
		}
		if (item == null) {
			finish();
			return;
		}
		// showContendWeb runs first so fmWeb exists when the network result reaches getWebContent;
		// the runnable posted by updatePicText runs on the main thread only after onCreate
		// returns, by which point initView has set mTitle.
		fm = getSupportFragmentManager();
		handler = new Handler();
		showContendWeb();
		updatePicText();
		initView();
		updateUI();
	}

	/**
	 * 更新PicText信息
	 */
	private void updatePicText() {
		// The callback touches views only through handler.post; a null handler means the activity
		// is destroyed and the result is discarded. On failure nothing changes and the intent's
		// copy stays on screen.
		new PicTextAsync(item.getId(), new HttpAsyncCallback<PicText>() {
			@Override
			public void finish(boolean success, PicText result) {
				if (handler == null) {
					return;
				}
				if (success) {
					// Replaces the intent's copy, so later sharing and collecting use the server's
					// fields.
					item = result;
					handler.post(new Runnable() {
						@Override
						public void run() {
							mTitle.setText(item.getTitle() + "");
							// 如果没有获取内容，则再获取内容
							if (!isContentLoaded) {
								getWebContent();
							}
						}
					});
				}
			}
		}).async();
	}

	private void initView() {
		mLayout = (TBLayout) findViewById(R.id.tblayout);
		mLayout.setOnPullListener(this);
		mTabViewPager = (ViewPager) findViewById(R.id.pager);
		list.clear();
		fmComment = new PicTextCommentFragment();
		fmRecommand = new PicTextRecommandFragment();
		Bundle bd = new Bundle();
		// Both tab fragments get the same Bundle, carrying item as it stands at this point.
		bd.putSerializable("PicText", item);
		fmComment.setArguments(bd);
		fmRecommand.setArguments(bd);
		list.add(fmComment);
		list.add(fmRecommand);
		adapter = new ViewPagerFragmentAdapter(getSupportFragmentManager(),
				list);
		mTabViewPager.setAdapter(adapter);
		mTabViewPager.setOnPageChangeListener(this);
		rg = (RadioGroup) findViewById(R.id.rg);
		rg.setOnCheckedChangeListener(this);
		rb1 = (RadioButton) findViewById(R.id.radioButton1);
		rb2 = (RadioButton) findViewById(R.id.radioButton2);
		rb3 = (RadioButton) findViewById(R.id.radioButton3);
		mInt = (ImageView) findViewById(R.id.interest);
		mInt.setOnClickListener(this);
		findViewById(R.id.share).setOnClickListener(this);
		findViewById(R.id.titlebar_return).setOnClickListener(this);
		mTitle = (TextView) findViewById(R.id.title_video);
		mTitle.setText(item.getTitle() + "");
		// 默认显示第一页
		rb2.setChecked(true);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (addComment) {
			addComment = false;
		}
		// The login panel is built on the first resume only; every resume then shows it or hides
		// it depending on whether the stored user id is greater than 0.
		if (loginStub == null) {
			loginStub = (ViewStub) findViewById(R.id.pannel_login);
			loginView = new PannelLoginView(PicTextDetailWebActivity.this,
					loginStub);
		}
		User ur = User.getUser();
		if (ur.userid > 0) {
			loginView.hide();
		} else {
			loginView.show();
		}
	}

	protected void updateUI() {
		// showShare is set when the share screen opens; the next call clears it and skips the
		// collected-state refresh that one time.
		if (showShare) {
			showShare = false;
		} else {
			isCollected();
		}
	}

	protected void isCollected() {
		// The icon is chosen from the local collection, not from the server.
		if (CollectEntity.exists(item.getId())) {
			mInt.setImageResource(R.drawable.store02);
			isCollected = true;
		} else {
			mInt.setImageResource(R.drawable.store01);
			isCollected = false;
		}
	}

	protected void getWebContent() {
		String url = item.getContentUrl();
		// A null URL, or one shorter than 40 characters, counts as no content: isContentLoaded
		// stays false and the web fragment is not given a URL.
		if (url == null || url.length() < 40) {
			isContentLoaded = false;
			return;
		}
		Utils.log(tag, url);
		if (fmWeb != null) {
			fmWeb.setUrl(url);
		}
		isContentLoaded = true;
		updateUI();
	}

	@Override
	public boolean headerFootReached(MotionEvent event) {
		// Asks the web fragment whether its content is scrolled to the bottom; without the
		// fragment it reports true.
		return fmWeb != null ? fmWeb.bottomReached() : true;
	}

	@Override
	public boolean footerHeadReached(MotionEvent event) {
		boolean giveup = true;
		try {
			// The current tab fragment decides; if it does not implement the listener, or the
			// lookup or the call throws, the default true is returned.
			giveup = ((StickyLayout.OnGiveUpTouchEventListener) list
					.get(mTabViewPager.getCurrentItem())).giveUpTouchEvent(
					event, 0);
		} catch (Exception e) {
		}
		return giveup;
	}

	@Override
	public void onContentChanged(int screen) {
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
	}

	@Override
	public void onPageSelected(int arg0) {
		// Maps the page index to a radio button: page 0 checks rb2 and page 1 checks rb3.
		// onCheckedChanged maps the other way, so the tabs and pages stay paired.
		if (arg0 == -1) {
			rb1.setChecked(true);
		} else if (arg0 == 0) {
			rb2.setChecked(true);
		} else if (arg0 == 1) {
			rb3.setChecked(true);
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup arg0, int arg1) {
		switch (arg1) {
		case R.id.radioButton2:
			mTabViewPager.setCurrentItem(0);
			break;
		case R.id.radioButton3:
			mTabViewPager.setCurrentItem(1);
			break;
		}
	}

	/**
	 * 用来显示图文的Web页面
	 */
	private void showContendWeb() {
		// Places a new web fragment in the header container, replacing whatever fragment was
		// there.
		fmWeb = new PictextTypeWebFragment();
		FragmentTransaction ft = fm.beginTransaction();
		ft.replace(R.id.header, fmWeb);
		ft.commit();
	}

	public TBLayout getTBLayout() {
		return mLayout;
	}

	/**
	 * True from a share click until the next updateUI call.
	 */
	private boolean showShare;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.titlebar_return:
			finish();
			break;
		case R.id.interest:
			// 添加/删除收藏
			collectPicText();
			break;
		case R.id.share:
			// 分享
			Intent i = new Intent(this, ShareActivity.class).putExtra(
					"PicText", item).putExtra("share_direction",
					"share_pictext");
			startActivity(i);
			showShare = true;
			break;
		default:
			break;
		}
	}

	/**
	 * 收藏当前文章
	 */
	private void collectPicText() {
		User mUser = User.getUser();
		if (!Utils.checkUser(mUser, this)) {
			return;
		}
		// Asks for the opposite of the current state: an add when not collected, a removal when
		// collected.
		new CollectPictextAsync(item, !isCollected,
				new HttpAsyncCallback<PicText>() {
					public void finish(final boolean success, PicText result) {
						if (handler != null) {
							// 有收藏/取消
							if (result.isCollected()) {
								CollectEntity.saveFromPicText(result);
							} else {
								CollectEntity.remove(result.getId());
							}
							item.setCollected(result.isCollected());
							handler.post(new Runnable() {
								public void run() {
									if (success) {
										int task = 0;
										mInt.setImageResource(item
												.isCollected() ? R.drawable.store02
												: R.drawable.store01);
										// isCollected still holds the state from before the
										// request. Example: starting uncollected, a success shows
										// the add-success toast and then flips isCollected to
										// true.
										if (!isCollected) {
											task = R.string._add_collect_success;
										} else {
											task = R.string._delete_collect_success;
										}
										AtyUtils.showToast(
												PicTextDetailWebActivity.this,
												task);
										isCollected = !isCollected;
									} else {
										// On failure isCollected is left unchanged, so the next
										// tap repeats the same request.
										int task = 0;
										if (!isCollected) {
											task = R.string._add_collect_fail;
										} else {
											task = R.string._delete_collect_fail;
										}
										AtyUtils.showToast(
												PicTextDetailWebActivity.this,
												task);
									}
								}
							});
						}
					}
				}).async();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Both async callbacks check the handler, so clearing it here makes them drop their
		// results.
		handler = null;
		AtyUtils.release();
	}
}
