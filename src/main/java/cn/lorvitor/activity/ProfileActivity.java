/*
 * Shows another user's profile page. It reads a DbUser from the launching intent and closes at
 * once if that user has no positive id. Otherwise it binds the header, embeds a FeedListFragment
 * for that user's feed and refreshes the user record in the background. Follow and unfollow
 * requests go through RssUserAsync, and each result is posted back through the shared Handler to
 * update MyRssManager, the fan count and the button look. Follow, fan and left-message counts are
 * fetched while the statics field is null and reused once set. onDestroy clears the Handler, so
 * callbacks that arrive later skip all view updates.
 */
package cn.lorvitor.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.TextView;

import cn.lorvitor.R;
import cn.lorvitor.app.User;
import cn.lorvitor.app.Utils;
import cn.lorvitor.entity.DbUser;
import cn.lorvitor.fragment.FeedListFragment;
import cn.lorvitor.helper.http.DbUserAsync;
import cn.lorvitor.helper.http.HttpAsyncCallback;
import cn.lorvitor.helper.http.RssUserAsync;
import cn.lorvitor.helper.http.UserStaticsAsync;
import cn.lorvitor.manager.MyRssManager;
import cn.lorvitor.view.GradeView;
import cn.lorvitor.view.ProfileLayout;
import cn.lorvitor.view.StickyLayout;

import com.talbetra.AtyUtils;
import com.facebook.drawee.view.SimpleDraweeView;

import java.io.Serializable;

/**
 * Touch handling is split: onTouch never consumes events, and giveUpTouchEvent lets the embedded
 * feed fragment decide whether the sticky layout should stop intercepting.
 */
public class ProfileActivity extends FragmentActivity implements View.OnClickListener, StickyLayout.OnGiveUpTouchEventListener, View.OnTouchListener {

    final String tag = "ProfileActivity";
    private ProfileLayout mLayout;

    private View mBack;
    private TextView mTitle,mUsrName,mUserIntro;
    private View mHeader;
    private GradeView mGrade;
    private Button mConcerns, mFans, mInteraction, mLeaveMsg,
                   btnConcern;
    /**
     * The profile being shown. It comes from the "DbUser" intent extra and is replaced by the
     * fetched record when DbUserAsync succeeds.
     */
    private DbUser user;
    /**
     * Cached counts. While this is null, each userStatics call starts a new request, and the
     * follow callbacks also change its fansCount locally.
     */
    private UserStaticsAsync.UserStatics statics;
    private User ur;
    /**
     * Main-thread Handler created in onCreate and set to null in onDestroy. Every async callback
     * checks it first, so null means the screen is gone and nothing is touched.
     */
    private Handler handler;
    private ViewStub loginStub;
    private SimpleDraweeView mHead,mUserBackground;
    private FeedListFragment fragment;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aty_profile);
        handler = new Handler();
        initData();
        // A missing DbUser or a userid of zero or less leaves nothing to show, so the activity
        // finishes before any view is bound.
        if (user != null && user.userid > 0) {
            // The refresh starts before the views are found. Its result is applied only through
            // handler.post, and that posted work runs on the main thread after onCreate has
            // returned.
            updateUser();
            ur = User.getUser();
            initView();
            setListeners();
            setupView();
            // A "flag" extra of 1 opens the left-message list straight away by passing that button
            // to onClick.
            if (getIntent().getIntExtra("flag", 0) == 1) {
                onClick(mLeaveMsg);
            }
        } else {
            finish();
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        if (loginStub == null) {
            loginStub = (ViewStub) findViewById(R.id.pannel_login);
        }
        ur = User.getUser();
        if (ur.userid > 0) {
        }
        // Runs on every resume: it shows cached counts if present, otherwise it fetches them.
        userStatics();
    }
    
    private void initData() {
        Serializable obj = getIntent().getSerializableExtra("DbUser");
        // Only a DbUser value is accepted. Any other or missing extra leaves user null, which
        // onCreate treats as a reason to finish.
        if (obj != null && obj instanceof DbUser) {
            this.user = (DbUser) obj;
        }
    }

    public DbUser getDbUser(){
        return user ;
    }
    
    /**
     * Re-fetches the user by id. On success, user is reassigned before the view refresh is posted.
     * On failure, the copy from the intent stays on screen.
     */
    private void updateUser() {
        if (user != null) {
            new DbUserAsync(user.userid, new HttpAsyncCallback<DbUser>() {

                @Override
                public void finish(boolean finish, final DbUser t) {
                    if (finish && ProfileActivity.this.handler != null) {
                        ProfileActivity.this.user = t;
                        ProfileActivity.this.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                setupUserView();
                            }
                        });
                    }
                }

            }).async();
        }
    }

    private void initView() {
        mLayout = (ProfileLayout) findViewById(R.id.minelayout);
        mTitle = (TextView) findViewById(R.id.titlebar_title);
        mHeader = findViewById(R.id.mineheader);

        mBack = findViewById(R.id.titlebar_return);
        mGrade = (GradeView) findViewById(R.id.grade);
        mUsrName = (TextView) findViewById(R.id.user_name);
        mUserBackground = (SimpleDraweeView) findViewById(R.id.users_background);
        mUserIntro = (TextView) findViewById(R.id.user_intro);
        mHead = (SimpleDraweeView) findViewById(R.id.user_head);
        mConcerns = (Button) findViewById(R.id.user_concerns);
        mFans = (Button) findViewById(R.id.user_fans);
        mInteraction = (Button) findViewById(R.id.user_interaction);
        mLeaveMsg = (Button) findViewById(R.id.user_leavemsg);
        btnConcern = (Button) findViewById(R.id.follow);
    }

    private void setListeners() {
        mLayout.setOnGiveUpTouchEventListener(this);
        mLayout.setOnTouchListener(this);

        mBack.setOnClickListener(this);
        findViewById(R.id.titlebar_return1).setOnClickListener(this);
        mConcerns.setOnClickListener(this);
        mFans.setOnClickListener(this);
        mInteraction.setOnClickListener(this);
        mLeaveMsg.setOnClickListener(this);
        btnConcern.setOnClickListener(this);
        findViewById(R.id.send_personalmsg).setOnClickListener(this);

    }

    private boolean isConcerned = false;

    /**
     * Sizes the header from the screen width. On a 1080-pixel-wide screen, the header is 1080*9/16
     * = 607 pixels tall and the head area is 1080*4/9 = 480 pixels wide.
     */
    private void setupView() {
        mLayout.setTitleBar(findViewById(R.id.titlebar_layout));

        ViewGroup.LayoutParams lps = mHeader.getLayoutParams();
        lps.height = getResources().getDisplayMetrics().widthPixels * 9 / 16;
        mHeader.setLayoutParams(lps);

        View view = findViewById(R.id.profile_userheadslayout);
        lps = view.getLayoutParams();
        lps.width = getResources().getDisplayMetrics().widthPixels * 4 / 9;
        view.setLayoutParams(lps);

        mGrade.setColor(getResources().getColor(R.color.grade_2));
        btnConcern.setVisibility(View.VISIBLE);

        // The feed fragment receives this user's id and name as arguments and takes the place of
        // whatever is in fragment_detail.
        fragment = new FeedListFragment();
        Bundle bd = new Bundle();
        bd.putInt("userid", user.userid);
        bd.putString("username", user.getUsername());
        fragment.setArguments(bd);
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_detail, fragment).commit();

        mLayout.setReverseView(btnConcern, mUsrName, mBack);
        // The initial follow state comes from the local MyRssManager list, not from the server.
        if (MyRssManager.getInstance().contains(user)) {
            isConcerned = true;
            setBtnConcerned();
        } else {
            isConcerned = false;
            setBtnUnConcerned();
        }
        setupUserView();
    }

    /**
     * Called from setupView and again after the background refresh, so it must only read user and
     * rewrite views.
     */
    private void setupUserView() {
        mUsrName.setText(user.getUsername());
        mTitle.setText(user.getUsername());
        mGrade.setText("Lv." + user.grade);
        mGrade.setColor(getResources().getColor(DbUser.getGrade(user.grade)));
        // Concatenating with "" turns a null headPic into the text "null" instead of passing null
        // to Uri.parse.
        mHead.setImageURI(Uri.parse("" + user.headPic));
        // An empty background URL leaves the current image unchanged. An empty intro hides the
        // text view.
        if (!TextUtils.isEmpty(user.users_bg))
        	mUserBackground.setImageURI(Uri.parse(user.users_bg));
        if(!TextUtils.isEmpty(user.getSelfIntro())){
        	mUserIntro.setVisibility(View.VISIBLE);
        	mUserIntro.setText(user.getSelfIntro());
        }else {
        	mUserIntro.setVisibility(View.GONE);
        }
    }

    /**
     * Followed look: the side padding is 20 scaled by Utils.DENSITY, and the icon gap is a third
     * of that. With a factor of 3, that gives 60 and 20.
     */
    private void setBtnConcerned() {
        int padding = (int) (20 * Utils.DENSITY);
        btnConcern.setCompoundDrawablePadding(padding / 3);
        btnConcern.setCompoundDrawablesWithIntrinsicBounds(R.drawable.concerned, 0, 0, 0);
        btnConcern.setText(R.string.followed);
        btnConcern.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
        btnConcern.setPadding(padding, 0, padding, 0);
        btnConcern.setBackgroundResource(R.drawable.profile_concern_btn_background_checked);
    }

    /**
     * Unfollowed look: a wider side padding of 40 times the factor, no icon and no icon gap.
     */
    private void setBtnUnConcerned() {
        int padding = (int) (40 * Utils.DENSITY);
        btnConcern.setPadding(padding, 0, padding, 0);
        btnConcern.setText(R.string.follow);
        btnConcern.setGravity(Gravity.CENTER);
        btnConcern.setCompoundDrawablePadding(0);
        btnConcern.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        btnConcern.setBackgroundResource(R.drawable.profile_concern_btn_background);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.titlebar_return:
            case R.id.titlebar_return1:
                finish();
                break;
                
            case R.id.send_personalmsg:
                ChatActivity.startWithId(this, user.userid, user.getUsername(), 0);
                break;

            case R.id.follow:
                // Needs a live handler and a passing Utils.checkUser. The button stays disabled
                // until the request's callback re-enables it, so a second tap cannot start another
                // request meanwhile.
                if (handler != null && Utils.checkUser(ur, this)) {
                    btnConcern.setEnabled(false);
                    if (isConcerned) {
                        unFollowUser();
                    } else {
                        followUser();
                    }
                }
                break;
            case R.id.user_concerns:
                // "flag" 0 opens the list of users this user follows, and 1 opens the fans list.
                // The Intent variable is reused by later cases because all cases share one switch
                // scope.
                Intent i = new Intent(ProfileActivity.this, FansListActivity.class).putExtra("flag", 0).putExtra("DbUser", user);
                startActivity(i);
                break;
            case R.id.user_fans:
                i = new Intent(ProfileActivity.this, FansListActivity.class).putExtra("flag", 1).putExtra("DbUser", user);
                startActivity(i);
                break;

            case R.id.user_interaction:
                i = new Intent(ProfileActivity.this, InteractionListActivity.class).
                        putExtra("userid", user.userid).putExtra("username", user.getUsername());
                startActivity(i);
                break;

            case R.id.user_leavemsg:
                i = new Intent(ProfileActivity.this, LeaveMsgListAcitivity.class).putExtra("userid", user.userid).putExtra("username", user.getUsername());
                startActivity(i);
                break;
        }
    }

    /**
     * On success, this flips isConcerned, removes the user from MyRssManager and lowers the shown
     * fan count. On failure, only the button is re-enabled.
     */
    private void unFollowUser() {
        new RssUserAsync(user.userid, false, new HttpAsyncCallback<Boolean>() {
            @Override
            public void finish(boolean finish, final Boolean success) {
                if (handler != null)
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (finish && success) {
                                isConcerned = !isConcerned;
                                MyRssManager.getInstance().remove(user);
                                // With cached statics of 5 fans, the button shows 4 and the cache
                                // drops to 4. Without statics, the count starts at 1, so the
                                // button shows 0.
                                int fc = statics != null ? statics.fansCount : 1;
                                fc--;
                                if (statics != null && statics.fansCount > 0)
                                    statics.fansCount--;
                                AtyUtils.showToast(ProfileActivity.this, R.string.unfollow_success);
                                btnConcern.setEnabled(true);
                                setButtonText(mFans, getString(R.string._fans), fc);
                                setBtnUnConcerned();
                            } else {
                                AtyUtils.showToast(ProfileActivity.this, R.string.unfollow_fail);
                                btnConcern.setEnabled(true);
                            }
                        }
                    });
            }

        }).async();
    }

    /**
     * On success, this flips isConcerned, adds the user to MyRssManager and raises the shown fan
     * count. On failure, only the button is re-enabled.
     */
    private void followUser() {
        new RssUserAsync(user.userid, true, new HttpAsyncCallback<Boolean>() {
            @Override
            public void finish(boolean finish, final Boolean success) {
                if (handler != null)
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (finish && success) {
                                isConcerned = !isConcerned;
                                MyRssManager.getInstance().add(user);
                                // Without cached statics, the count starts at 0, so the button
                                // shows 1. With statics, both the shown value and the cache go up
                                // by one.
                                int fc = statics != null ? statics.fansCount : 0;
                                fc++;
                                if (statics != null)
                                    statics.fansCount++;
                                AtyUtils.showToast(ProfileActivity.this, R.string.concern_success);
                                btnConcern.setEnabled(true);
                                setButtonText(mFans, getString(R.string._fans), fc);
                                setBtnConcerned();
                            } else {
                                AtyUtils.showToast(ProfileActivity.this, R.string.concern_fail);
                                btnConcern.setEnabled(true);
                            }
                        }

                    });
            }

        }).async();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AtyUtils.release();
        // Nulling the handler is what stops pending async callbacks from touching views after
        // destruction.
        this.handler = null;
        this.ur = null;
    }

    public ProfileLayout getLayout() {
        return mLayout;
    }

    /**
     * Posts the text change to the main thread, for callers that may not be on it. It does nothing
     * when the screen is gone or the button is null.
     */
    private void updateButtonTextByHandler(final Button btn, final String text, final int number) {
        if (handler != null && btn != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    setButtonText(btn, text, number);
                }
            });
        }
    }

    /**
     * Builds a two-line label: the number, a newline, then the text. For 12 and "Fans", the result
     * is "12\nFans" (length 7), and textStart is 7 - 4 = 3. The grey color and the 13-dip size
     * (true means dip units) apply only to the text part.
     */
    private void setButtonText(Button btn, String text, int number) {
        // 将数量与文字生成SpannableString
        String prefix = String.valueOf(number);
        prefix = prefix + "\n";
        SpannableString spanString = new SpannableString(prefix + text);
        // 文字部分的颜色与大小
        int textStart = spanString.length() - text.length();
        spanString.setSpan(new ForegroundColorSpan(0xff4d4d4d), textStart, spanString.length(),
                32);
        spanString.setSpan(new AbsoluteSizeSpan(13, true), textStart, spanString.length(),
                32);

        btn.setText(spanString);
    }

    public String getUserName() {
        // Falls back to a fixed placeholder name when no user was loaded.
        return user != null ? user.getUsername() : "该用户";
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning false leaves every touch to the layout's own handling.
        return false;
    }

    @Override
    public boolean giveUpTouchEvent(MotionEvent event, int dy) {
        // Returns false until the fragment exists, so the sticky layout keeps the event.
        return fragment != null ? fragment.giveUpTouchEvent(event, dy) : false;
    }

    /**
     * On the first call, statics is null: zeros are shown and a request starts. On success,
     * statics is set, and the posted run calls this method again, which now takes the cached
     * branch and posts the three counts. On failure, zeros are shown again and statics stays null,
     * so the next resume retries.
     */
    private void userStatics() {
        if (statics != null) {
            updateButtonTextByHandler(mConcerns, getString(R.string._concerns), statics.rssCount);
            updateButtonTextByHandler(mFans, getString(R.string._fans), statics.fansCount);
            updateButtonTextByHandler(mLeaveMsg, getString(R.string._leave_word), statics.leaveMsgCount);
        } else {
            setDefaultUserStatics();
            new UserStaticsAsync(user.userid, new HttpAsyncCallback<UserStaticsAsync.UserStatics>() {
                @Override
                public void finish(boolean finish, final UserStaticsAsync.UserStatics u) {
                    if (handler != null) {
                        if (finish) {
                            statics = u;
                        }
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (finish) {
                                    userStatics();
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

    /**
     * The interaction button gets its count only here, so it always reads 0.
     */
    private void setDefaultUserStatics() {
        setButtonText(mFans, getString(R.string._fans), 0);
        setButtonText(mConcerns, getString(R.string._concerns), 0);
        setButtonText(mInteraction, getString(R.string._interaction), 0);
        setButtonText(mLeaveMsg, getString(R.string._leave_word), 0);
    }
}
