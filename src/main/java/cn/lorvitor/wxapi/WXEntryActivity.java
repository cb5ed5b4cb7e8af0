/*
 * Signs a user in three ways: a username and password form posted to the app's "Login" service,
 * WeChat OAuth through the WeChat SDK, and Weibo single sign-on through the Weibo SDK. Every path
 * saves a User with User.saveUser and then sends a result code to the main-thread Handler built in
 * initHandler, which dismisses the loading overlay and calls finishLogin. The WeChat path crosses
 * threads: onResp exchanges the auth code for a token on a background thread, doResp fetches the
 * profile, and doResp_UserInfo hands the app-server call back to the handler. Launching with
 * login_type set to "weixin" or "weibo" skips the form and starts that flow at once behind a blank
 * view.
 */
package cn.lorvitor.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import cn.lorvitor.R;
import cn.lorvitor.activity.MainActivity;
import cn.lorvitor.activity.RecommendsActivity;
import cn.lorvitor.activity.RegisterActivity;
import cn.lorvitor.app.AccessTokenKeeper;
import cn.lorvitor.app.DBApplication;
import cn.lorvitor.app.User;
import cn.lorvitor.app.UserSettings;
import cn.lorvitor.app.Utils;
import cn.lorvitor.app.boardcast.AppBroadCast;
import cn.lorvitor.helper.SinaLoginUtils;
import cn.lorvitor.https.ConnGET;
import cn.lorvitor.https.OnHttpError;
import cn.lorvitor.https.OnHttpResult;
import cn.lorvitor.https.ServiceUtils;
import cn.lorvitor.https.UrlUtils;
import cn.lorvitor.view.ImageTextButton;

import com.talbetra.AtyUtils;
import com.talbetra.HttpUtils;
import com.talbetra.JSONUtils;
import com.talbetra.StreamUtils;
import com.talbetra.callback.Http2UIObjectCallback;
import com.talbetra.easyloading.ActivityTool;
import com.talbetra.request.HttpClient;
import com.talbetra.request.HttpParams;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Entry of wechat
 */
public class WXEntryActivity extends Activity implements View.OnClickListener,
        IWeiboHandler.Response, View.OnFocusChangeListener, View.OnKeyListener,IWXAPIEventHandler {

    /**
     * Doubles as the log tag and, because its value equals the "Login" tag given to
     * HttpClient.post, as the key that onDestroy passes to HttpClient.cancel.
     */
    protected final String tag = "Login";

    /**
     * Handler message codes, each picking one branch in initHandler; the values only need to
     * differ from one another.
     */
    private final static int WX_LOGIN_FAIL = 0;

    private static final int WX_LOGIN_SUCCESS = 1;

    private static final int WeiBo_LOGIN_FAIL = 144;

    private static final int WeiBo_LOGIN_SUCCESS = 137;


    /**
     * LOGIN_OK marks a password login, and REGISTER is the request code that onActivityResult
     * matches for the registration screen.
     */
    private static final int LOGIN_OK = 2306;
    private static final int REGISTER = 1573;

    private IWXAPI wxApi;

    /**
     * Static so the flag outlives one instance: onResp can be reached through handleIntent on a
     * fresh launch or in onNewIntent, which need not be the instance that called loginWeixin.
     */
    private static boolean loginWx = false;

    private Handler handler;

    private View mReturn, mRegister;

    private TextView mTitle;

    private EditText mUsername, mPassword;

    private ImageTextButton mLoginWeixin, mLoginWeibo;

    private TextView mLoginError;

    /**
     * True only when the launch intent carries "Loading_login" equal to "true"; finishLogin then
     * also opens MainActivity.
     */
    private boolean isFromLoading = false;

    public static final String LOGIN_TYPE = "login_type";

    /**
     * Null when the extra is missing; every comparison puts the literal first, so a null value
     * falls through to the form layout.
     */
    private String loginType = "";

    private AuthInfo mAuthInfo;

    private SsoHandler mSsoHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", false);
        // Hands the launch intent to the WeChat SDK, which calls onReq or onResp on this object
        // when the intent carries a WeChat message.
        wxApi.handleIntent(getIntent(), this);
        String feeback = getIntent().getStringExtra("Loading_login");
        // Any value other than exactly "true", null included, leaves isFromLoading false.
        if ("true".equals(feeback)) {
            isFromLoading = true;
        }
        loginType = getIntent().getStringExtra(LOGIN_TYPE);

        initHandler();

        // Direct third-party launches show a plain colored view under the loading overlay, so
        // initView never runs and the form fields stay null for the rest of this instance.
        if ("weixin".equals(loginType)) {
            View v = new View(this);
            v.setBackgroundColor(0xfff3f3f3);
            setContentView(v);
            ActivityTool.showLoading(this, R.layout.loading_view);
            loginWeixin();
        } else if ("weibo".equals(loginType)) {
            View v = new View(this);
            v.setBackgroundColor(0xfff3f3f3);
            setContentView(v);
            ActivityTool.showLoading(this, R.layout.loading_view);
            loginWeibo();
        } else {
            setContentView(R.layout.aty_login);
            initView();
        }
    }

    /**
     * Always ends with RESULT_OK and finish, even after a cancel or a failure, so callers cannot
     * tell the outcome from the result code and must check User.getUser() instead. A userid above
     * zero counts as signed in. For example, a WeChat success calls this with true; if
     * getRecommendFlags returns 0, RecommendsActivity starts, and MainActivity also starts when
     * isFromLoading is set.
     */
    protected void finishLogin(boolean isNormal) {
        User u = User.getUser();
        if (u.userid > 0) { // login success
            sendUserBroadcast();
            if (isNormal) {
                int flag = UserSettings.getRecommendFlags(this);
                if (flag == 0) {
                    startActivity(new Intent(this, RecommendsActivity.class));
                }
            }
        }
        if (isFromLoading) {
            Intent i = new Intent(this, MainActivity.class);
            startActivity(i);
        }
        this.setResult(Activity.RESULT_OK);
        finish();
    }

    private void initHandler() {
        // Built in onCreate, so it runs on the main thread's looper, and messages sent from the
        // ConnGET worker threads are handled on the UI thread. Every message first dismisses the
        // overlay shown by the login paths.
        handler = new Handler() {
            public void handleMessage(Message msg) {
                ActivityTool.dismiss(WXEntryActivity.this);
                switch (msg.what) {
                    case WX_LOGIN_SUCCESS:
                        concernMySelf();
                        finishLogin(true);
                        break;
                    case WX_LOGIN_FAIL:
                        AtyUtils.showToast(WXEntryActivity.this,
                                R.string.weixin_login_fail);
                        finishLogin(false);
                        break;
                    case WeiBo_LOGIN_FAIL:
                        // arg1 is 1 only when the Weibo SDK reported an exception; a cancel or an
                        // invalid token sends arg1 0 and closes without a toast.
                        if (msg.arg1 == 1) {
                            AtyUtils.showToast(WXEntryActivity.this,
                                    R.string.weibo_login_expection);
                        }
                        finishLogin(false);
                        break;
                    case WeiBo_LOGIN_SUCCESS:
                        concernMySelf();
                        finishLogin(true);
                        break;
                    case LOGIN_OK:
                        // A password login passes false, so it never opens RecommendsActivity,
                        // whereas the third-party and registration paths pass true.
                        concernMySelf();
                        finishLogin(false);
                        break;
                    default:
                        break;
                }
            }
        };
    }

    /**
     * Each broadcast names AppBroadCast explicitly and is delivered only to receivers that hold
     * the cn.lorvitor.APP_RECEIVE permission.
     */
    public void sendUserBroadcast() {
        Intent intent = new Intent(WXEntryActivity.this, AppBroadCast.class)
                .setAction("GetFans");
        sendBroadcast(intent, "cn.lorvitor.APP_RECEIVE");
        intent = new Intent(WXEntryActivity.this, AppBroadCast.class)
                .setAction("GetCollects");
        sendBroadcast(intent, "cn.lorvitor.APP_RECEIVE");
        intent = new Intent(WXEntryActivity.this, AppBroadCast.class)
                .setAction("BindAlias");
        sendBroadcast(intent, "cn.lorvitor.APP_RECEIVE");
    }

    /**
     * Runs only in form mode; the weixin and weibo launch modes never inflate these views.
     */
    private void initView() {
        mUsername = (EditText) findViewById(R.id.username);

        mPassword = (EditText) findViewById(R.id.password);

        mReturn = findViewById(R.id.titlebar_return);
        mTitle = (TextView) findViewById(R.id.titlebar_title);
        mRegister = findViewById(R.id.register);
        mRegister.setVisibility(View.VISIBLE);
        mTitle.setText(R.string.user_login);
        mLoginError = (TextView) findViewById(R.id.login_error_info);

        mReturn.setOnClickListener(this);
        mRegister.setOnClickListener(this);

        findViewById(R.id.login).setOnClickListener(this);
        mLoginWeibo = (ImageTextButton) findViewById(R.id.login_weibo);
        mLoginWeibo.setOnClickListener(this);
        mLoginWeibo.setTextAndresId(R.string.weibo, R.drawable.weibo1);

        mLoginWeixin = (ImageTextButton) findViewById(R.id.login_weixin);
        mLoginWeixin.setOnClickListener(this);
        mLoginWeixin.setTextAndresId(R.string.weixin, R.drawable.weixin1);

        // Routes Enter and D-pad center on both fields to onKey for field-to-field navigation.
        mUsername.setOnKeyListener(this);
        mPassword.setOnKeyListener(this);
    }

    @Override
    public void onClick(View v) {
        Intent i;
        switch (v.getId()) {
            case R.id.titlebar_return:
                // The title bar's back control goes through finishLogin like a completed login, so
                // the caller still receives RESULT_OK.
                finishLogin(false);
                break;
            case R.id.login:
                login();
                break;
            case R.id.login_weixin:
                loginWeixin();
                break;
            case R.id.login_weibo:
                loginWeibo();
                break;
            case R.id.register:
                i = new Intent(WXEntryActivity.this, RegisterActivity.class);
                startActivityForResult(i, REGISTER);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Utils.log(tag, "onActivityResult:" + resultCode);
        // A successful registration counts as a login. Any other result is forwarded to
        // mSsoHandler once it exists, because the Weibo SDK delivers its client authorization back
        // through onActivityResult.
        if (requestCode == REGISTER && resultCode == Activity.RESULT_OK) {
            concernMySelf();
            finishLogin(true);
        } else if (mSsoHandler != null) {
            mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
    }

    private void login() {
        String name = mUsername.getText().toString(), pwd = mPassword
                .getText().toString();
        // Both fields must be 6 to 16 ASCII letters or digits: "abc12" fails on length, "user_01"
        // fails on the underscore, and "abc123" passes.
        if (checkString(pwd) && checkString(name)) {
            ActivityTool.showLoading(WXEntryActivity.this,
                    R.layout.loading_view);
            HttpParams params = ServiceUtils.login(name, pwd);
            HttpClient.getInstance().post("Login", params,
                    new Http2UIObjectCallback<User>() {

                        @Override
                        public User onHttpSuccess(String data) {
                            return parseLogin(data);
                        }

                        @Override
                        public void onSuccess(User data) {
                            User.saveUser(data);
                            handler.sendEmptyMessage(LOGIN_OK);
                        }

                        @Override
                        public void onEmpty() {
                            // An empty result shows the inline error text, while a transport
                            // failure only shows a toast; neither closes the screen.
                            loginFail();
                        }

                        @Override
                        public void onFailure(int errorCode, String errorInfo) {
                            netError();
                        }
                    });
        } else {
            AtyUtils.showToast(this, R.string.login_input_error);
        }
    }

    private void loginWeixin() {
        // Set before sendReq so that onResp accepts the reply; onResp clears it again after
        // handling that reply.
        loginWx = true;
        SendAuth.Req req = new SendAuth.Req();
        // The user-info scope is what lets doResp later call the userinfo endpoint with the
        // resulting token.
        req.scope = "snsapi_userinfo";
        req.state = "lorvitor";
        wxApi.sendReq(req);
    }

    private void loginWeibo() {
        // A new AuthInfo and SsoHandler are made on each call; mSsoHandler is kept because
        // onActivityResult must forward the client's answer to it.
        mAuthInfo = new AuthInfo(this, "YOUR_WEIBO_APP_KEY",
                "https://api.weibo.com/oauth2/default.html",
                "email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write");
        mSsoHandler = new SsoHandler(this, mAuthInfo);

        mSsoHandler.authorize(new WeiboAuthListener() {

            @Override
            public void onComplete(Bundle bundle) {
                if (handler != null) {
                    final Oauth2AccessToken accessToken = Oauth2AccessToken
                            .parseAccessToken(bundle);
                    // Only a parsed token that is still valid continues; sinaAuthComplete is
                    // posted so that it runs on the main thread.
                    if (accessToken != null && accessToken.isSessionValid()) {
                        Utils.log(tag, "onComplete");
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                sinaAuthComplete(accessToken);
                            }
                        });
                    } else {
                        handler.sendEmptyMessage(WeiBo_LOGIN_FAIL);
                    }
                }
            }

            @Override
            public void onWeiboException(WeiboException e) {
                Utils.log(tag, "onWeiboException:" + e.getLocalizedMessage());
                // Sends arg1 1 so the handler shows the exception toast before closing.
                handler.obtainMessage(WeiBo_LOGIN_FAIL, 1, 1).sendToTarget();
            }

            @Override
            public void onCancel() {
                handler.sendEmptyMessage(WeiBo_LOGIN_FAIL);
            }
        });
    }

    private void sinaAuthComplete(Oauth2AccessToken accessToken) {
        // Persists the token first, then lets SinaLoginUtils call the app server; success and
        // empty results go through the handler, while a network failure only shows a toast.
        AccessTokenKeeper.writeAccessToken(WXEntryActivity.this, accessToken);
        SinaLoginUtils utils = new SinaLoginUtils(tag, this,
                new Http2UIObjectCallback<User>() {

                    @Override
                    public User onHttpSuccess(String data) {
                        return parseLogin(data);
                    }

                    @Override
                    public void onSuccess(User data) {
                        User.saveUser(data);
                        handler.sendEmptyMessage(WeiBo_LOGIN_SUCCESS);
                    }

                    @Override
                    public void onEmpty() {
                        handler.sendEmptyMessage(WeiBo_LOGIN_FAIL);
                    }

                    @Override
                    public void onFailure(int errorCode, String errorInfo) {
                        netError();
                    }
                });
        utils.async();
    }

    /**
     * Reached only from login(), which only the form's button triggers, so mLoginError has already
     * been set by initView.
     */
    private void loginFail() {
        ActivityTool.dismiss(WXEntryActivity.this);
        mLoginError.setText("用户名或密码错误,请重新输入!");
    }

    /**
     * Unlike the handler's failure branches, this does not call finishLogin, so the activity stays
     * open after the toast.
     */
    private void netError() {
        ActivityTool.dismiss(WXEntryActivity.this);
        AtyUtils.showToast(WXEntryActivity.this, R.string.netrowk_error);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back key-down closes through finishLogin with RESULT_OK; super.onKeyDown still runs
        // afterwards.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            switch (event.getAction()) {
                case KeyEvent.ACTION_DOWN:
                    finishLogin(false);
                    break;
            }
        }
        return super.onKeyDown(keyCode, event);
    }


    /**
     * Weibo share responses are ignored here; this screen uses only the SSO listener.
     */
    @Override
    public void onResponse(BaseResponse baseResponse) {

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the newest intent, and handleIntent delivers a
        // WeChat reply that arrives while this instance is reused.
        setIntent(intent);
        wxApi.handleIntent(intent, this);
    }


    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // The cast assumes this listener is attached only to EditText views.
        EditText et = (EditText) v;
        String str = et.getText().toString();
        if (!hasFocus && !"".equals(str.trim())) {
            checkString(str);
        }
    }

    protected boolean checkString(String str) {
        boolean flag = false;
        if (str != null) {
            // The pattern is anchored at both ends, so find() succeeds only when the whole string
            // matches; a null string returns false without compiling the pattern.
            String p = "^[0-9a-zA-Z]{6,16}$";
            Pattern pp = Pattern.compile(p);
            Matcher m = pp.matcher(str);
            flag = m.find();
        }
        return flag;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        boolean flag = false;
        // The key action is not checked, so both key-down and key-up trigger the move and the
        // event is consumed, keeping Enter out of the fields.
        if (keyCode == KeyEvent.KEYCODE_ENTER
                || keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
            switch (v.getId()) {
                case R.id.username:
                    mPassword.requestFocus();
                    break;
                case R.id.password:
                    hideInputIfOpen();
                    break;
                default:
                    break;

            }
            flag = true;
        }
        return flag;
    }

    private void hideInputIfOpen() {
        // softInputMode combines the state and adjust bits, and SOFT_INPUT_STATE_UNSPECIFIED is 0,
        // so this equality holds only when both parts are unset.
        if (getWindow().getAttributes().softInputMode == WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED) {
            InputMethodManager inputmanger = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (inputmanger.isActive()) {
                View view = getWindow().peekDecorView();
                inputmanger.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    /**
     * Requests started from WeChat are not handled; only responses matter here.
     */
    @Override
    public void onReq(BaseReq req) {

    }

    @Override
    public void onResp(BaseResp resp) {
        // A WeChat response that arrives without a pending login just closes this activity.
        if (loginWx) {
            // errCode 0 is the WeChat SDK's success code; any other value, such as a user cancel,
            // sends WX_LOGIN_FAIL.
            if (resp.errCode == 0) {
                String code_;
                try {
                    // getDeclaredField looks only at fields declared by the response's own runtime
                    // class, not at inherited ones. Any failure to find or read the field ends the
                    // login as a failure, and a null value would become the text "null".
                    Field code = resp.getClass().getDeclaredField("code");
                    code.setAccessible(true);
                    code_ = "" + code.get(resp);
                } catch (Exception e) {
                    handler.sendEmptyMessage(WX_LOGIN_FAIL);
                    return;
                }

                ActivityTool.showLoading(WXEntryActivity.this,
                        R.layout.loading_view);

                StringBuilder sb = new StringBuilder();
                // OAuth2 authorization-code exchange: the code from WeChat, together with the app
                // id and secret, is traded for an access token and an openid.
                String oriUrl = "https://api.weixin.qq.com/sns/oauth2/access_token?appid=";
                sb.append(oriUrl).append("YOUR_WX_APP_ID")
                        .append("&secret=").append("YOUR_WX_APP_SECRET")
                        .append("&code=").append(code_)
                        .append("&grant_type=authorization_code");
                ConnGET cg = new ConnGET(sb.toString(), new OnHttpResult() {
                    @Override
                    public void onGetResult(InputStream ins) {
                        doResp(ins);
                    }
                }, new OnHttpError() {
                    @Override
                    public void onGetError(String error) {
                        handler.sendEmptyMessage(WX_LOGIN_FAIL);
                    }
                });
                // ConnGET is run on its own thread, so doResp and everything it calls run off the
                // main thread until doResp_UserInfo posts back.
                new Thread(cg).start();
            } else {
                if (handler != null)
                    handler.sendEmptyMessage(WX_LOGIN_FAIL);
            }
            // Cleared on both outcomes so a later, unrelated response takes the finish branch.
            loginWx = false;
        } else {
            loginWx = false;
            finish();
        }
    }

    private void doResp(InputStream ins) {
        String str = StreamUtils.stream2String(ins);
        try {
            JSONObject obj = new JSONObject(str);
            // A success reply carries access_token; an error reply lacks it and sends
            // WX_LOGIN_FAIL. A missing openid makes getString throw, which the catch below also
            // turns into WX_LOGIN_FAIL.
            if (obj.has("access_token")) {
                String atk = obj.getString("access_token");
                String openid = obj.getString("openid");

                String url_ = "https://api.weixin.qq.com/sns/userinfo?access_token="
                        + atk + "&openid=" + openid;
                // The profile fetch also runs on a new thread; a parse error or a transport error
                // in it ends as WX_LOGIN_FAIL.
                ConnGET cg = new ConnGET(url_, new OnHttpResult() {
                    @Override
                    public void onGetResult(InputStream ins) {
                        try {
                            doResp_UserInfo(ins);
                        } catch (JSONException e) {
                            Utils.log(tag, "doResp:" + "doResp_UserInfo:" + e);
                            handler.sendEmptyMessage(WX_LOGIN_FAIL);
                        }
                    }
                }, new OnHttpError() {
                    @Override
                    public void onGetError(String error) {
                        Utils.log(tag, "doResp:" + "onGetError:" + error);
                        handler.sendEmptyMessage(WX_LOGIN_FAIL);
                    }
                });
                new Thread(cg).start();
            } else {
                Utils.log(tag, "doResp:" + "login fail");
                handler.sendEmptyMessage(WX_LOGIN_FAIL);
            }
        } catch (JSONException e) {
            Utils.log(tag, "doResp:" + "login fail");
            handler.sendEmptyMessage(WX_LOGIN_FAIL);
        }
    }

    /**
     * Runs on the ConnGET worker thread. nickname, sex and headimgurl are all required, and a
     * missing one throws JSONException, which the caller turns into WX_LOGIN_FAIL.
     */
    private void doResp_UserInfo(InputStream ins) throws JSONException {
        String rs = StreamUtils.stream2String(ins);
        JSONObject obj = new JSONObject(rs);
        if (obj.has("openid")) {
            String openId = obj.getString("openid");
            String nickname = obj.getString("nickname");
            int sex = obj.getInt("sex");
            String headIcon = obj.getString("headimgurl");

            // sex 1 maps to the first label and every other value, 0 included, maps to the second;
            // the trailing 1 is passed to loginThirdPlatform unchanged.
            final HttpParams params = ServiceUtils.loginThirdPlatform(openId, "",
                    headIcon, nickname, sex == 1 ? "男" : "女", 1);
            // HttpClient calls back on the UI only for a request made on the main thread.
            handler.post(new Runnable() { public void run() {
            HttpClient.getInstance().post("Login", params,
                    new Http2UIObjectCallback<User>() {

                        @Override
                        public User onHttpSuccess(String data) {
                            return parseLogin(data);
                        }

                        @Override
                        public void onSuccess(User data) {
                            // The saved user must be in place before WX_LOGIN_SUCCESS, because the
                            // handler's concernMySelf and finishLogin both read User.getUser().
                            User.saveUser(data);
                            handler.sendEmptyMessage(WX_LOGIN_SUCCESS);
                        }

                        @Override
                        public void onEmpty() {
                            handler.sendEmptyMessage(WX_LOGIN_FAIL);
                        }

                        @Override
                        public void onFailure(int errorCode, String errorInfo) {
                            netError();
                        }
                    });
            }});
        } else {
            Utils.log(tag, "doResp_UserInfo:" + "login fail");
            handler.sendEmptyMessage(WX_LOGIN_FAIL);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AtyUtils.release();
        // Cancels pending posts tagged "Login" as this activity goes away.
        HttpClient.getInstance().cancel(tag);
        // mLoginWeixin and mLoginWeibo are assigned together in initView, so checking one covers
        // both; both are null in the weixin and weibo launch modes.
        if (mLoginWeixin != null) {
            mLoginWeixin.release();
            mLoginWeibo.release();
        }
    }


    /**
     * Takes the first entry of "usersVOList". A missing key, bad JSON or an empty array
     * (getJSONObject(0) throws) is logged and returns null; for example
     * {"usersVOList":[{"userid":5}]} yields a User with id 5.
     */
    public static User parseLogin(String loginResult) {
        try {
            JSONObject obj = new JSONObject(loginResult);
            JSONArray array = obj.getJSONArray("usersVOList");
            JSONObject target = array.getJSONObject(0);
            return parseUserJson(target);
        } catch (JSONException e) {
            Utils.log("Login", "parseLogin:" + e);
        }
        return null;
    }

    public static User parseUserJson(JSONObject obj) {
        try {
            // userid is required: if it is missing, the JSONException is swallowed and null is
            // returned, and a value of 0 or below also returns null.
            int userid = obj.getInt("userid");
            if (userid <= 0)
                return null;

            User user = new User(userid);
            user.setUsername(JSONUtils.json(obj, "username", ""));
            user.setNickName(JSONUtils.json(obj, "nickName", ""));
            user.headPic = JSONUtils.json(obj, "headPic", "");
            user.email = JSONUtils.json(obj, "email", "");
            user.point = JSONUtils.json(obj, "point", 0);
            user.grade = JSONUtils.json(obj, "grade", 1);
            user.selfIntro = JSONUtils.json(obj, "selfIntro", "");
            user.users_bg = JSONUtils.json(obj, "users_bg", "");

            return user;
        } catch (JSONException e) {
        }
        return null;
    }

    /**
     * Passes the current user's id as both arguments to UrlUtils.concernUsers and relies on
     * User.saveUser having already run. The request runs on the DBApplication executor and its
     * result is only logged, so a failure here never changes the outcome of the login.
     */
    private void concernMySelf() {
        final String[] urls = UrlUtils.concernUsers(User.getUser().userid,
                User.getUser().userid, 2387);
        Runnable runa = new Runnable() {

            @Override
            public void run() {
                String result = HttpUtils
                        .httpPostString(urls[0], urls[1]);
                Utils.log(tag, "" + result);
            }
        };
        DBApplication.getInstance().submit(runa);
    }

}
