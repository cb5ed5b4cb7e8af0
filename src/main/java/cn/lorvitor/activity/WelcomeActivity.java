/*
 * Splash screen. It shows a loading image whose address was cached by an earlier launch and
 * fetches a fresh address in the background for the next launch. On the first launch of the
 * current version code, it shows a two-page intro instead of moving on. Otherwise it opens
 * MainActivity after one second. The first-launch mark is kept per version code in the "app"
 * preferences, so each upgrade shows the intro once. From the intro the user either starts the
 * main screen or goes to the login activity with a flag.
 */
package cn.lorvitor.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import cn.lorvitor.R;
import cn.lorvitor.adapter.ViewPagerViewAdapter;
import cn.lorvitor.app.DBApplication;
import cn.lorvitor.app.UserSettings;
import cn.lorvitor.wxapi.WXEntryActivity;

import com.talbetra.HttpUtils;
import com.talbetra.Phone;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.List;

/**
 * 显示欢迎界面，根据判断，可能显示新特性，并且跳转到对应Activity
 */
public class WelcomeActivity extends Activity implements View.OnClickListener {

	final String tag = "WelcomeActivity";
	private ViewPager mViewPager;
	private SimpleDraweeView mLoading;
	private Handler handler;
	/**
	 * Message code for the delayed start; handleMessage ignores the code, so any message opens the
	 * main screen.
	 */
	private final int Start = 0x10;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.aty_welcome);
		mLoading = (SimpleDraweeView) findViewById(R.id.loadingImageView);
		// Shows the address saved by an earlier getLoadingAdv; on the very first run the stored
		// default is an empty string.
		mLoading.setImageURI(Uri.parse(getLocalLoading()));
		mViewPager = (ViewPager) findViewById(R.id.index_viewpager);
		handler = new Handler() {
			@Override
		    public void handleMessage(Message msg) {
		       startMainActivity();
		    }
		};
		
		this.getLoadingAdv();
		// 0 means no mark for this version code yet. showNewFeture writes 1, so the next launch
		// takes the one-second delayed path.
		if(this.getInstallTime() == 0) {
			this.showNewFeture();
		} else {
			handler.sendEmptyMessageDelayed(Start, 1000);
		}
	}
	
	private void getLoadingAdv() {
		Runnable runa = new Runnable() {
			@Override
			public void run() {
				String url = "http://service.app.example//getLoading";
				String rs = HttpUtils.httpGetString(url);
				// The response is stored as a path after the service base and is only displayed on
				// a later launch, not this one.
				if(rs != null) {
					SharedPreferences prefs = DBApplication.getInstance().getSharedPreferences("loading", MODE_PRIVATE);
					rs = "http://service.app.example/" + rs;
					prefs.edit().putString("url",rs).commit();
				}
			}
		};
		DBApplication.getInstance().submit(runa);
	}
	
	private String getLocalLoading() {
		SharedPreferences prefs = DBApplication.getInstance().getSharedPreferences("loading", MODE_PRIVATE);
		return prefs.getString("url","");
	}
	
	/**
	 * 开启新特性界面
	 */
	protected void showNewFeture() {
		// The mark is written before the intro is built, so leaving the intro any way still counts
		// as seen.
		setInstallTime(1);
		ImageView firstPage = new ImageView(this);
		firstPage.setImageResource(R.drawable.loading_0);
		firstPage.setBackgroundColor(0xfffffefe);
		View lastPage = getLayoutInflater().inflate(R.layout.index_last, null);
		lastPage.findViewById(R.id.begin).setOnClickListener(this);
		Button btn2 = (Button) lastPage.findViewById(R.id.begin_);
		btn2.setText(this.getUnderLineText("立即登录获得更多用户特权"));
		btn2.setOnClickListener(this);
		List<View> list = new ArrayList<View>();
		list.add(firstPage);list.add(lastPage);
		UserSettings.writeSettings(this, "true", 2);
		ViewPagerViewAdapter adapter = new ViewPagerViewAdapter(list);
		mViewPager.setAdapter(adapter);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.loadingImageView:
			// Cancels the pending start so MainActivity does not also open after the web page is
			// launched.
			handler.removeMessages(Start);
			Intent i = new Intent(this, WebViewActivity.class);
			i.putExtra("url", "http://www.baidu.com");
			startActivity(i);
			finish();
			break;
		case R.id.begin:
			this.startMainActivity();
			break;
		case R.id.begin_:
			Intent in = new Intent(this, WXEntryActivity.class);
			// The "Loading_login" extra tells the login activity that it was entered from the
			// intro.
			in.putExtra("Loading_login", "true");
			startActivity(in);
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * 为文字加下划线
	 */
	private Spanned getUnderLineText(String str) {
		StringBuilder sb = new StringBuilder();
		sb.append("<u>");
		sb.append(str);
		sb.append("</u>");
		return Html.fromHtml(sb.toString());
	}

	/**
	 * 设置新版本安装时间，标示安装成功
	 * @param param: 不为0表明已安装成功，否则失败
	 */
	private void setInstallTime(int param) {
		int vcode = Phone.getAppVersionCode(this);
		getSharedPreferences("app", MODE_PRIVATE).edit()
				.putLong("installtime" + vcode, param).commit();
	}
	
	/**
	 * 判断是否为首次启动
	 * @return: 0：首次启动;其他 
	 */
	private long getInstallTime() {
		int vcode = Phone.getAppVersionCode(this);
		return getSharedPreferences("app", MODE_PRIVATE).getLong(
				"installtime" + vcode, 0);
	}

	/**
	 * 跳转到主界面
	 */
	private void startMainActivity() {
		// Finishing afterwards removes the splash from the back stack.
		startActivity(new Intent(WelcomeActivity.this, MainActivity.class));
		this.finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(handler != null) {
			// Removing the queued start keeps a closed splash from opening MainActivity a second
			// later.
			handler.removeMessages(Start);
			handler = null;
		}
	}
	
}
