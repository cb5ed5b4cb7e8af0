/*
 * Shows one picture-text item. A detail fragment sits in the header, and a two-page pager below
 * holds the comment and recommendation fragments, with buttons to collect and share. The item
 * arrives serialized in the Intent and is refreshed by PicTextAsync; the refreshed title, detail
 * fragment and collect icon are then updated on the UI thread. Touch handling for the sticky
 * layout is passed to whichever pager fragment is current. Collected state is read from the local
 * CollectEntity store into isCollected, and server replies update both. handler is nulled in
 * onDestroy so that late network callbacks are ignored.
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
import cn.lorvitor.fragment.pictext.PictextTypeDefFragment;
import cn.lorvitor.helper.http.CollectPictextAsync;
import cn.lorvitor.helper.http.HttpAsyncCallback;
import cn.lorvitor.helper.http.PicTextAsync;
import cn.lorvitor.view.MineLayout;
import cn.lorvitor.view.PannelLoginView;
import cn.lorvitor.view.StickyLayout;
import cn.lorvitor.view.TBLayout;
import cn.lorvitor.wxapi.ShareActivity;

import com.talbetra.AtyUtils;

import java.util.ArrayList;
import java.util.List;

public class PicTextDetailActivity extends FragmentActivity implements TBLayout.OnPullListener, TBLayout.OnContentChangedListener,
        ViewPager.OnPageChangeListener, RadioGroup.OnCheckedChangeListener, View.OnClickListener, StickyLayout.OnGiveUpTouchEventListener {
    private MineLayout mLayout;
    private ViewPager mTabViewPager;
    private ViewPagerFragmentAdapter adapter;
    private RadioGroup rg;
    private RadioButton rb1;
    private RadioButton rb2;
    private RadioButton rb3;
    private ImageView mInt;
    private TextView mTitle;
    private Handler handler;

    /**
     * Pager pages in order: index 0 is comments and index 1 is recommendations. onPageSelected and
     * onCheckedChanged rely on this order, and the touch callbacks cast the current entry to
     * OnGiveUpTouchEventListener.
     */
    private List<Fragment> list = new ArrayList<Fragment>();
    private FragmentManager fm;
    private PictextTypeDefFragment fmDef;
    private PicTextCommentFragment fmComment;
    private PicTextRecommandFragment fmRecommand;
    private PicText item;
    /**
     * Set when the share screen opens, so that the next updateUI call skips one collected-state
     * check.
     */
    private boolean showShare;
    
    private ViewStub loginStub;
    private PannelLoginView loginView;

    final static String tag = "PicTextDetailActivity";
    /**
     * Matches the collect icon. It flips only after a successful collect request and is reread
     * from CollectEntity by isCollected().
     */
    private boolean isCollected = false;
    private boolean addComment = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aty_pictext_detail);
        // A bad extra, such as an object that is not a PicText, closes the screen before any view
        // is set up.
        try {
            item = (PicText) getIntent().getSerializableExtra("PicText");
            addComment = getIntent().getBooleanExtra("addComment", false);
        } catch (Exception e) {
            finish();
            return;
        }

        // Order matters: fm and handler must exist before showContentDef and updatePicText.
        // updateUI needs mInt from initView. The refresh callback posts to handler, so its view
        // updates run after onCreate has built the views.
        if (item == null) {
            finish();
        } else {
            fm = getSupportFragmentManager();
            handler = new Handler();
            showContentDef();
            updatePicText();
            initView();
            updateUI();
        }
    }
    
    private void updatePicText() {
        new PicTextAsync(item.getId(), new HttpAsyncCallback<PicText>() {
            @Override
            public void finish(boolean success, PicText picText) {
                // A failed refresh keeps the item from the Intent.
                if(handler != null && success) {
                    // item is replaced directly in the callback; only the view updates are posted.
                    item = picText;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            mTitle.setText(item.getTitle() + "");
                            fmDef.update(item);
                            updateUI();
                        }
                    });
                }
            }
        }).async();
    }

    private void initView() {
        mLayout = (MineLayout) findViewById(R.id.minelayout);
        mLayout.setOnGiveUpTouchEventListener(this);
        mTabViewPager = (ViewPager) findViewById(R.id.pager);
        // Cleared so that the list holds exactly the two pages built here.
        list.clear();
        fmComment = new PicTextCommentFragment();
        fmRecommand = new PicTextRecommandFragment();
        Bundle bd = new Bundle();
        // One Bundle, holding the item from the Intent, is shared by both pager fragments.
        bd.putSerializable("PicText", item);
        fmComment.setArguments(bd);
        fmRecommand.setArguments(bd);

        list.add(fmComment);
        list.add(fmRecommand);

        adapter = new ViewPagerFragmentAdapter(getSupportFragmentManager(), list);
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
        // Selects pager page 0 through onCheckedChanged, since that listener is already attached.
        rb2.setChecked(true);

    }

    @Override
    protected void onResume() {
        super.onResume();
        if (addComment) {
            addComment = false;
        }

        // The login panel is set up once, then shown or hidden on each resume, so signing in
        // elsewhere and coming back hides it.
        if (loginStub == null) {
            loginStub = (ViewStub) findViewById(R.id.pannel_login);
            loginView = new PannelLoginView(this, loginStub);
        }
        
        User ur = User.getUser();
        // A userid above zero counts as signed in.
        if (ur.userid > 0) {
            loginView.hide();
        } else {
            loginView.show();
        }
    }

    protected void updateUI() {
        // When showShare is set, this call clears it and leaves the icon as it is. Otherwise the
        // icon and isCollected are reloaded from CollectEntity.
        if (showShare) {
            showShare = false;
        } else {
            isCollected();
        }
    }

    protected void isCollected() {
        if (CollectEntity.exists(item.getId())) {
            mInt.setImageResource(R.drawable.store02);
            isCollected = true;
        } else {
            mInt.setImageResource(R.drawable.store01);
            isCollected = false;
        }
    }

    @Override
    public boolean headerFootReached(MotionEvent event) {
        // Without the detail fragment, the header counts as already at its bottom.
        return fmDef != null ? fmDef.bottomReached() : true;
    }

    @Override
    public boolean footerHeadReached(MotionEvent event) {
        boolean giveUp = true;
        try {
            // Asks the current page whether it gives up the touch at dy 0. If the page is not such
            // a listener or the lookup throws, the default true is returned.
            giveUp = ((StickyLayout.OnGiveUpTouchEventListener) list.get(mTabViewPager.getCurrentItem())).giveUpTouchEvent(event, 0);
        } catch (Exception e) {
        }
        return giveUp;
    }

    @Override
    public void onContentChanged(int screen) {
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
    }

    @Override
    public void onPageSelected(int position) {
        // Page 0 checks rb2 and page 1 checks rb3; rb1 is checked only for position -1.
        if (position == -1) {
            rb1.setChecked(true);
        } else if (position == 0) {
            rb2.setChecked(true);
        } else if (position == 1) {
            rb3.setChecked(true);
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Checking rb2 or rb3 moves the pager; any other id leaves it alone. Moving to the page
        // already shown does not call onPageSelected again, so the two listeners do not loop.
        switch (checkedId) {
        case R.id.radioButton2:
            mTabViewPager.setCurrentItem(0);
            break;
        case R.id.radioButton3:
            mTabViewPager.setCurrentItem(1);
            break;
        default:
            break;
        }
    }

    /***
     * 显示详细信息
     */
    private void showContentDef() {
        // The detail fragment lives in the header container, outside the pager, and each call
        // replaces it with a new one.
        fmDef = new PictextTypeDefFragment();
        Bundle bd = new Bundle();
        bd.putSerializable("PicText", item);
        fmDef.setArguments(bd);
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.mineheader, fmDef);
        ft.commit();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.titlebar_return:
            finish();
            break;
        case R.id.interest:
            collectPicText();
            break;
        case R.id.share: {
            Intent i = new Intent(this, ShareActivity.class).putExtra("PicText", item).putExtra("share_direction", "share_pictext");
            startActivity(i);
            // Marks that the next updateUI call should skip the collected check.
            showShare = true;
            break;
        }
        default:
            break;
        }
    }

    private void collectPicText() {
        User mUser = User.getUser();
        // Utils.checkUser decides whether the request is sent at all. The request asks for the
        // opposite of the current state.
        if (Utils.checkUser(mUser, this)) {
            CollectPictextAsync async = new CollectPictextAsync(item, !isCollected, new HttpAsyncCallback<PicText>() {
                @Override
                public void finish(final boolean success, PicText picText) {
                    if(handler != null) {
                        // The local store and item are updated from the reply before success is
                        // checked and outside the posted runnable.
                        if (picText.isCollected()) {
                            CollectEntity.saveFromPicText(picText);
                        } else {
                            CollectEntity.remove(picText.getId());
                        }
                        item.setCollected(picText.isCollected());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (success) {
                                    mInt.setImageResource(item.isCollected() ? R.drawable.store02 : R.drawable.store01);
                                    // isCollected still holds the old state here, so !isCollected
                                    // picks the add message when the request was an add. It is
                                    // flipped only after the toast.
                                    int id = !isCollected ? R.string._add_collect_success : R.string._delete_collect_success;
                                    AtyUtils.showToast(PicTextDetailActivity.this, id);
                                    isCollected = !isCollected;
                                } else {
                                    // The same old-state test picks which failure message fits the
                                    // request that was sent.
                                    int i = (!isCollected ? R.string._add_collect_fail : R.string._delete_collect_fail);
                                    AtyUtils.showToast(PicTextDetailActivity.this, i);
                                }
                            }
                        });
                    }
                }
            });
            async.async();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler = null;
        AtyUtils.release();
    }

    public MineLayout getLayout() {
        return mLayout;
    }

    private ViewPager mBitmapViewPager;

    public ViewPager getImagesViewPager() {
        // Looked up on first request and cached afterwards.
        if (mBitmapViewPager == null) {
            mBitmapViewPager = (ViewPager) findViewById(R.id.viewPager);
        }
        return mBitmapViewPager;
    }

    @Override
    public boolean giveUpTouchEvent(MotionEvent event, int dy) {
        boolean giveUp = false;
        try {
            // A page that is not a listener, or a failed lookup, leaves the result false.
            StickyLayout.OnGiveUpTouchEventListener listener = (StickyLayout.OnGiveUpTouchEventListener) list.get(mTabViewPager.getCurrentItem());
            giveUp = listener.giveUpTouchEvent(event, dy);
        } catch (Exception e) {
        }
        return giveUp;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A touch that no child view handles also closes the keyboard.
        Utils.hideInputPanel(this);
        return super.onTouchEvent(event);
    }
}
