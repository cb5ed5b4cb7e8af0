/*
 * Hosts the four bottom tabs (subscribe, square, message, mine) as fragments in one container, and
 * switches them by hiding the current fragment and showing or adding the next. onCreate restores
 * the tagged fragments, wires the views and the handler, opens any cached push item, prepares the
 * save directory and the Utils globals, loads the local fan and follow lists, sends three
 * broadcasts and picks the first tab from the intent's push type. tabIndex holds the visible tab's
 * tag and is read by every show method and by the login panel. The activity also chains image
 * picking into posting and needs a second back press within two seconds to exit.
 */
package cn.lorvitor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewStub;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import cn.lorvitor.R;
import cn.lorvitor.app.DBApplication;
import cn.lorvitor.app.GtReceiver;
import cn.lorvitor.app.PushCache;
import cn.lorvitor.app.User;
import cn.lorvitor.app.Utils;
import cn.lorvitor.app.boardcast.AppBroadCast;
import cn.lorvitor.app.boardcast.DownLoadApk;
import cn.lorvitor.entity.PicText;
import cn.lorvitor.entity.VideoItem;
import cn.lorvitor.fragment.message.MessageFragment;
import cn.lorvitor.fragment.mine.MineFragment;
import cn.lorvitor.fragment.rss.SubscribeFragment;
import cn.lorvitor.fragment.square.SquareFragment;
import cn.lorvitor.manager.MyFansManager;
import cn.lorvitor.manager.MyRssManager;
import cn.lorvitor.view.PannelLoginView;

import com.talbetra.AtyUtils;
import com.umeng.analytics.MobclickAgent;

import java.io.File;

/**
 * 主界面
 *订阅，广场，消息，我的
 *
 */
public class MainActivity extends FragmentActivity implements
        RadioGroup.OnCheckedChangeListener, View.OnClickListener {

    public final String tag = "MainActivity";

    /**
     * Each constant is both the fragment tag used with the fragment manager and the value stored
     * in tabIndex.
     */
    public final String TAB_SUBSCRIBE = "SUBSCRIBE";
    public final String TAB_SQUARE = "SQUARE";
    public final String TAB_MESSAGE = "MESSAGE";
    public final String TAB_MINE = "MINE";
    /**
     * The handler's message code for hiding the loading overlay that judgePushCache shows.
     */
    private final int HIDE_LOADING = 4;

    /**
     * Request code for PickImageActivity; the follow-up post screen uses 10002.
     */
    public static final int UploadPictext = 10001;

    private RadioButton radioButtonRss;
    private RadioButton radioButtonSquare;
    private RadioButton radioButtonMsg;
    private RadioButton radioButtonMine;

    private FragmentManager fm;
    private FragmentTransaction ft;

    private PannelLoginView loginView;

    private SubscribeFragment fmSubscribe;
    private SquareFragment fmSquare;
    private MessageFragment fmMessage;
    private MineFragment fmMine;

    private View mLoadingIv;

    private Handler handler;

    /**
     * Time of the last back press, in milliseconds, for the double-press exit in onKeyDown.
     */
    private long mPrePress = 0;
    /**
     * Starts as "", which matches no tab, so the first show call always builds a transaction.
     */
    private String tabIndex = "";  // 当前显示的tag
    private ViewStub loginStub;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Other activities read this flag to know whether the main screen exists; onDestroy clears
        // it.
        Utils.isCreated = true;
        setContentView(R.layout.aty_main);

        MobclickAgent.openActivityDurationTrack(false);
        fm = getSupportFragmentManager();
        // A recreated screen gets its tab fragments back from the fragment manager. They are
        // found by their tags, so that the show methods show or hide them and add no second copy.
        fmSubscribe = (SubscribeFragment) fm.findFragmentByTag(TAB_SUBSCRIBE);
        fmSquare = (SquareFragment) fm.findFragmentByTag(TAB_SQUARE);
        fmMessage = (MessageFragment) fm.findFragmentByTag(TAB_MESSAGE);
        fmMine = (MineFragment) fm.findFragmentByTag(TAB_MINE);

        // The order matters: judgePushCache uses mLoadingIv (set in initView) and handler (set in
        // initHandler), so with this order the overlay is both shown and hidden later.
        initView();
        initHandler();
        judgePushCache();
        initFileDir();
        checkVersion();

        // 读取本地粉丝和关注列表
        MyFansManager.getInstance().readLocal(this);
        MyRssManager.getInstance().readLocal(this);

        // Three broadcasts go to AppBroadCast with the actions GetFans, GetCollects and BindAlias,
        // each sent with the same receiver permission.
        Intent intent = new Intent(this, AppBroadCast.class).setAction("GetFans");
        sendBroadcast(intent, "cn.lorvitor.APP_RECEIVE");

        intent = new Intent(this, AppBroadCast.class).setAction("GetCollects");
        sendBroadcast(intent, "cn.lorvitor.APP_RECEIVE");

        intent = new Intent(this, AppBroadCast.class).setAction("BindAlias");
        sendBroadcast(intent, "cn.lorvitor.APP_RECEIVE");

        getPushMessageType();

        // With no push type the subscribe tab opens directly. Otherwise checking a radio button
        // fires onCheckedChanged: leaveMsg, leaveMsgReply and personalMessage open the message
        // tab, and any other type opens the mine tab.
        if (pushType == null)
            showRss();
        else {
            switch (pushType) {
                case leaveMsg:
                case leaveMsgReply:
                case personalMessage:
                    radioButtonMsg.setChecked(true);
                    break;
                default:
                    radioButtonMine.setChecked(true);
                    break;
            }
        }

        // StrictMode logging of disk, network and leaked-resource use is turned on only in debug
        // builds.
        if (Utils.DEBUG) {
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                    .detectDiskReads().detectDiskWrites().detectNetwork() // 这里可以替换为detectAll()
                    // 就包括了磁盘读写和网络I/O
                    .penaltyLog() // 打印logcat
                    .build());

            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
                    .detectLeakedSqlLiteObjects() // 探测SQLite数据库操作
                    .detectLeakedClosableObjects()
                    .penaltyLog().build());
        }



        Utils.log("MainActivity",""+User.getUser().userid);
    }

    private void checkVersion() {

    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("" + this.getClass().getName());
        MobclickAgent.onResume(this);
        // The login panel is built from its ViewStub on the first resume and reused afterwards. A
        // logged-in user (id > 0) hides it; otherwise it is shown only while the subscribe tab is
        // current, and on other tabs it is left as it was.
        if (loginStub == null) {
            loginStub = (ViewStub) findViewById(R.id.pannel_login);
            loginView = new PannelLoginView(this, loginStub);
        }
        User ur = User.getUser();
        if (ur.userid > 0) {
            loginView.hide();
        } else if (tabIndex.equals(TAB_SUBSCRIBE)) {
            loginView.show();
        }
    }

    private void initFileDir() {

        // The screen metrics are refreshed here, and the pixel density is added, which the loading
        // screen does not set.
        Utils.DIVER = (int) getResources().getDimension(R.dimen.index_diver);
        Utils.SWIDTH = getResources().getDisplayMetrics().widthPixels;
        Utils.SHEIGHT = getResources().getDisplayMetrics().heightPixels;
        Utils.DENSITY = getResources().getDisplayMetrics().density;

        try {

            // External storage when mounted, otherwise the app cache directory. Both paths end in
            // "/lorvitor/". A failure is only logged.
            if (Environment.getExternalStorageState().equals(
                    android.os.Environment.MEDIA_MOUNTED)) {
                Utils.SAVE_DIR = Environment.getExternalStorageDirectory()
                        .getPath() + "/lorvitor/";
            } else {
                Utils.SAVE_DIR = getCacheDir().getPath() + "/lorvitor/";
            }
            File f = new File(Utils.SAVE_DIR);
            if (!f.exists())
                f.mkdirs();
        } catch (Exception e) {
            Utils.log(tag, "initFileDir:" + e);
        }
    }

    /**
     * A cached push item shows the loading overlay, posts HIDE_LOADING to hide it after 1500 ms
     * and opens the matching screen: video items go to VideoActivity, pictexts to their detail
     * activity, and any other type opens nothing.
     */
    private void judgePushCache() {
        if (PushCache.exists()) {
            Object vi = PushCache.getPushCache(true);
            if (vi != null) {

                if (mLoadingIv != null) {
                    mLoadingIv.setVisibility(View.VISIBLE);
                }
                if (handler != null)
                    handler.sendEmptyMessageDelayed(HIDE_LOADING, 1500);

                if (vi instanceof VideoItem) {
                    VideoActivity.startWithVideoItem(this, (VideoItem) vi);
                } else if (vi instanceof PicText) {
                    PicText.startDetailActivity(this, (PicText) vi);
                }
            }
        }
    }

    private void initHandler() {
        // DOWN_OVER carries the new version in arg1 and a message in obj, both handed to
        // SettingsActivity; HIDE_LOADING hides the overlay that judgePushCache showed.
        handler = new Handler() {
            public void handleMessage(android.os.Message msg) {
                switch (msg.what) {
                    case DownLoadApk.DOWN_OVER:
                        int nv=msg.arg1;
                        String m=msg.obj.toString();
                        SettingsActivity.newVersionApkExists(MainActivity.this,nv,m);
                        break;
                    case HIDE_LOADING:
                        mLoadingIv.setVisibility(View.GONE);
                        break;
                    default:
                        break;
                }
            }
        };
    }

    private void initView() { // 初始化view

        RadioGroup radioGroup = (RadioGroup) findViewById(R.id.rg);
        radioGroup.setOnCheckedChangeListener(this);

        radioButtonRss = (RadioButton) findViewById(R.id.radioButton1);
        radioButtonSquare = (RadioButton) findViewById(R.id.radioButton2);
        radioButtonMsg = (RadioButton) findViewById(R.id.radioButton3);
        radioButtonMine = (RadioButton) findViewById(R.id.radioButton4);

        mLoadingIv = findViewById(R.id.main_topover);

        findViewById(R.id.uploadPictext).setOnClickListener(this);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        switch (checkedId) {
            case R.id.radioButton1:
                showRss();
                break;
            case R.id.radioButton2:
                showSquare();
                break;
            case R.id.radioButton3:
                showMessage();
                break;
            case R.id.radioButton4:
                showMine();
                break;
            default:
                break;
        }
    }

    /**
     * Checking the subscribe button switches tabs through onCheckedChanged. loginView is created
     * in onResume, so this must not be called before the first resume.
     */
    public void showRssForce() {
        radioButtonRss.setChecked(true);
        loginView.show();
    }

    /**
     * Each show method works the same way: it does nothing if its tab is already current, hides
     * the fragment found under the current tag, shows its cached fragment or adds a new one under
     * its own tag, commits and records the tag. Example: going from SUBSCRIBE to SQUARE for the
     * first time hides SubscribeFragment and adds SquareFragment as "SQUARE"; going back hides it
     * and shows the existing fmSubscribe.
     */
    private void showRss() {
        if (!tabIndex.equals(TAB_SUBSCRIBE)) {
            Fragment tmp = fm.findFragmentByTag(tabIndex);
            ft = fm.beginTransaction();
            if (tmp != null) {
                ft.hide(tmp);
            }
            if (fmSubscribe != null) {
                ft.show(fmSubscribe);
            } else {
                fmSubscribe = new SubscribeFragment();
                ft.add(R.id.aty_main_details, fmSubscribe, TAB_SUBSCRIBE);
            }
            ft.commit();
            tabIndex = TAB_SUBSCRIBE;
        }
    }

    private void showSquare() {
        if (!tabIndex.equals(TAB_SQUARE)) {
            Fragment tmp = fm.findFragmentByTag(tabIndex);
            ft = fm.beginTransaction();
            if (tmp != null)
                ft.hide(tmp);
            if (fmSquare != null)
                ft.show(fmSquare);
            else {
                fmSquare = new SquareFragment();
                ft.add(R.id.aty_main_details, fmSquare, TAB_SQUARE);
            }
            ft.commit();
            tabIndex = TAB_SQUARE;
        }
    }

    private void showMessage() {
        if (!tabIndex.equals(TAB_MESSAGE)) {
            Fragment tmp = fm.findFragmentByTag(tabIndex);
            ft = fm.beginTransaction();
            if (tmp != null)
                ft.hide(tmp);
            if (fmMessage != null)
                ft.show(fmMessage);
            else {
                fmMessage = new MessageFragment();
                ft.add(R.id.aty_main_details, fmMessage, TAB_MESSAGE);
            }
            // The push type is handed to the message fragment once as its "type" argument and then
            // cleared, so later tab switches do not pass it again.
            if (pushType != null) {
                Bundle bundle = new Bundle();
                bundle.putSerializable("type", pushType);
                fmMessage.setArguments(bundle);
                pushType = null;
            }
            ft.commit();
            tabIndex = TAB_MESSAGE;
        }
    }

    private void showMine() {
        if (!tabIndex.equals(TAB_MINE)) {
            Fragment tmp = fm.findFragmentByTag(tabIndex);
            ft = fm.beginTransaction();
            if (tmp != null)
                ft.hide(tmp);
            if (fmMine != null)
                ft.show(fmMine);
            else {
                fmMine = new MineFragment();
                ft.add(R.id.aty_main_details, fmMine, TAB_MINE);
            }
            ft.commit();
            tabIndex = TAB_MINE;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.uploadPictext:
                // Posting is a chain: the picked image paths come back as the "data" extra, go to
                // AddPictextActivity under request 10002, and a successful post switches to the
                // subscribe tab.
                startActivityForResult(new Intent(this, PickImageActivity.class), UploadPictext);
                break;
            case R.id.title_menubtn:
                // Search opens from every tab except mine.
                if(!tabIndex.equals(TAB_MINE))
                    startActivity(new Intent(this, SearchActivity.class));
                break;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Only the push cache is checked again for a new intent; its "type" extra is not read
        // again.
        judgePushCache();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && requestCode == UploadPictext) {
            String[] pictures = data.getStringArrayExtra("data");
            startActivityForResult(new Intent(this, AddPictextActivity.class).putExtra("data", pictures), 10002);
        } else if(resultCode == RESULT_OK && requestCode == 10002) {
            if(!radioButtonRss.isChecked())
                radioButtonRss.setChecked(true);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("" + this.getClass().getName());
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The fan and follow lists are saved only for a logged-in user (id > 0); then the shared
        // helpers are released and the application is shut down.
        Utils.isCreated = false;

        User ur = User.getUser();
        if (ur.userid > 0) {
            MyRssManager.getInstance().save(this);
            MyFansManager.getInstance().save(this);
        }

        AtyUtils.release();
        DBApplication.getInstance().shutdown();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            // Example: a press at time t shows a toast, stores t and is consumed. A second press
            // at t + 1500 ms is under 2000, so the activity sets RESULT_OK and finishes. At t +
            // 2500 ms it shows the toast again and the timer restarts.
            if(System.currentTimeMillis() - mPrePress < 2000) {
                setResult(RESULT_OK);
                finish();
            }else {
                AtyUtils.showToast(this,R.string.exit_press_oncemore);
                mPrePress = System.currentTimeMillis();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Set from the intent's "type" extra and left null when that extra is missing or empty.
     * onCreate reads it to pick the first tab, and showMessage consumes it.
     */
    private GtReceiver.PushMessageType pushType = null;

    private void getPushMessageType() {
        String type = getIntent().getStringExtra("type");
        if(!TextUtils.isEmpty(type)) {
            pushType = GtReceiver.PushMessageType.fromString(type);
        }
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
    }
}
