/*
 * Runs a sign-up screen that takes a user name and password, each of which must be 6 to 16 ASCII
 * letters or digits. It then makes two chained HTTP posts: the first asks ServiceUtils.validate
 * whether the name is taken, and only a "false" reply starts the second, which registers the
 * account. A nonzero id in the second reply is saved as the current User, and the screen finishes
 * with RESULT_OK. The register button and Enter on the password field both lead to register(), and
 * every request is posted under tag so that onDestroy can cancel it.
 */
package cn.lorvitor.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import cn.lorvitor.R;
import cn.lorvitor.app.User;
import cn.lorvitor.app.Utils;
import cn.lorvitor.https.OnHttpResult;
import cn.lorvitor.https.ServiceUtils;

import com.talbetra.AtyUtils;
import com.talbetra.callback.Http2UIStringCallback;
import com.talbetra.easyloading.ActivityTool;
import com.talbetra.request.HttpClient;
import com.talbetra.request.HttpParams;

import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegisterActivity extends Activity implements View.OnClickListener,
    View.OnFocusChangeListener, View.OnKeyListener {
  
  /**
   * Key under which every request from this screen is posted to HttpClient, and the key that
   * onDestroy cancels by.
   */
  protected final String tag = "RegisterActivity";
  
  private EditText mUser, mPwd;
  private TextView mRegisterError;
  private static final int NETWORK_ERROR = 0x890;
  private static final int REGISTER_ERROR = 0x900;
  private static final int REGISTER_OK = 0x903;
  private TextView mTitle;
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.aty_register);
    initHandler();
    initView();
  }
  
  private void initHandler() {
  }
  
  /**
   * Sends clicks from the back arrow and the register button to onClick, and focus and key events
   * from both fields to this activity. The error TextView starts out showing the
   * allowed-characters hint and is later overwritten with server messages.
   */
  private void initView() {
    findViewById(R.id.titlebar_return).setOnClickListener(this);
    mUser = (EditText)findViewById(R.id.username);
    mPwd = (EditText)findViewById(R.id.password);
    mTitle = (TextView)findViewById(R.id.title);
    mTitle.setText(R.string.user_register);
    findViewById(R.id.do_register).setOnClickListener(this);
    mRegisterError = (TextView)findViewById(R.id.register_error_info);
    mUser.setOnFocusChangeListener(this);
    mPwd.setOnFocusChangeListener(this);
    mRegisterError.setText("限A-Z大小写英文以及0-9数字");
    mUser.setOnKeyListener(this);
    mPwd.setOnKeyListener(this);
  }
  
  @Override
  public void onClick(View v) {
    switch(v.getId()) {
      case R.id.titlebar_return:
        finish();
        break;
      case R.id.do_register:
        register();
        break;
    }
  }
  
  /**
   * Both fields must pass checkString before any network call is made; if either fails, only a
   * toast appears and no loading view is shown.
   */
  private void register() {
    final String name = mUser.getText().toString();
    final String pwd = mPwd.getText().toString();
    if (checkString(pwd) && checkString(name)) {
      ActivityTool.showLoading(this, R.layout.loading_view);
      HttpParams params = ServiceUtils.validate(name);
      HttpClient.getInstance().post(tag, params,
          new Http2UIStringCallback() {
            
            @Override
            public void onSuccess(String data) {
              // Prefixing with "" turns a null body into the text "null", so a null reply takes
              // the name-taken branch instead of throwing.
              if ("false".equals("" + data)) {
                // This only starts the registration request; its own callbacks handle the reply.
                register(name, pwd);
              } else {
                ActivityTool.dismiss(RegisterActivity.this);
                mRegisterError.setText("用户名已经存在,请重新输入!");
              }
              ActivityTool.dismiss(RegisterActivity.this);
            }
            
            @Override
            public void onEmpty() {
              AtyUtils.showToast(RegisterActivity.this, R.string.netrowk_error);
              ActivityTool.dismiss(RegisterActivity.this);
            }
            
            @Override
            public void onFailure(int errorCode, String errorInfo) {
              AtyUtils.showToast(RegisterActivity.this, R.string.netrowk_error);
              ActivityTool.dismiss(RegisterActivity.this);
            }
          });
    } else {
      AtyUtils.showToast(this, R.string.register_input_error);
    }
  }
  
  /**
   * Registers the account and reads the reply body as an int, with 0 as the fallback. For example,
   * a body of "1024" gives id 1024: a User is saved with the name in both name slots and the
   * default head image, and RESULT_OK is returned. A body of "0" or "abc" gives 0, which leaves
   * the screen open and shows the error text.
   */
  private void register(final String name, final String pwd) {
    HttpParams params = ServiceUtils.register(name, pwd);
    HttpClient.getInstance().post(tag, params,
        new Http2UIStringCallback() {
          
          @Override
          public void onSuccess(String data) {
            int id = Utils.string2Int(data, 0);
            ActivityTool.dismiss(RegisterActivity.this);
            if (id != 0) {
              String iconUrl = "http://media.example/pic/head/head0.jpg";
              User ur = new User(id, name, name, iconUrl, "");
              User.saveUser(ur);
              setResult(Activity.RESULT_OK);
              finish();
            } else {
              mRegisterError.setText("用户注册出错,请稍后再试!");
            }
          }
          
          @Override
          public void onEmpty() {
            registerNetError();
          }
          
          @Override
          public void onFailure(int errorCode, String errorInfo) {
            registerNetError();
          }
        });
  }
  
  /**
   * Shared by the empty and failure callbacks of the registration request. It closes the loading
   * view and shows the network-error toast.
   */
  private void registerNetError() {
    ActivityTool.dismiss(RegisterActivity.this);
    AtyUtils.showToast(RegisterActivity.this, R.string.netrowk_error);
  }
  
  private final class RegisterListener implements OnHttpResult {
    
    public String name, pwd;
    
    public RegisterListener(String name, String pwd) {
      super();
      this.name = name;
      this.pwd = pwd;
    }
    
    @Override
    public void onGetResult(InputStream is) {
    }
  }
  
  @Override
  protected void onResume() {
    super.onResume();
  }
  
  @Override
  public void onFocusChange(View v, boolean hasFocus) {
    EditText et = (EditText)v;
    String str = et.getText().toString();
    if (!hasFocus && !"".equals(str.trim())) {
      if (!checkString(str)) {
      }
    }
  }
  
  /**
   * Returns false for null. Otherwise the ^ and $ anchors make find() succeed only when the whole
   * string matches. For example, "abc123" (6 chars) passes, "abc12" (5) fails, and "abc_123" fails
   * because the underscore is outside the class.
   */
  protected boolean checkString(String str) {
    boolean b = false;
    if (str != null) {
      String p = "^[0-9a-zA-Z]{6,16}$";
      Pattern pp = Pattern.compile(p);
      Matcher m = pp.matcher(str);
      b = m.find();
    }
    return b;
  }
  
  @Override
  public boolean onKey(View v, int keyCode, KeyEvent event) {
    boolean handle = false;
    // Enter or D-pad center on the name field moves to the password. On the password field it
    // hides the keyboard and submits once, on the key's release, as the register button does.
    // Both the press and the release are consumed so their default action does not also run.
    if (keyCode == KeyEvent.KEYCODE_ENTER
        || keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
      handle = true;
      switch(v.getId()) {
        case R.id.username:
          mPwd.requestFocus();
          break;
        case R.id.password:
          if (event.getAction() == KeyEvent.ACTION_UP) {
            hideInputIfOpen();
            register();
          }
          break;
      }
    }
    return handle;
  }
  
  /**
   * Hides the keyboard only when the window's whole softInputMode field equals ADJUST_UNSPECIFIED.
   * Any other mode, or any state flag set alongside it, leaves the keyboard alone.
   */
  private void hideInputIfOpen() {
    
    if (getWindow().getAttributes().softInputMode ==
        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_UNSPECIFIED) {
      InputMethodManager inputmanger =
          (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
      if (inputmanger.isActive()) {
        View view = getWindow().peekDecorView();
        inputmanger.hideSoftInputFromWindow(view.getWindowToken(), 0);
      }
    }
  }
  
  @Override
  protected void onDestroy() {
    // Cancels every request still pending under tag.
    super.onDestroy();
    AtyUtils.release();
    HttpClient.getInstance().cancel(tag);
  }
}
