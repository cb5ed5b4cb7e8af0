/*
 * Lets the user write a Weibo post for a video or picture-text item passed in as JSON. The "data"
 * extra holds the item and "flag" selects its type: 0 for VideoItem, 1 for PicText. A preview card
 * shows the item, the input is capped at 140 characters with a remaining count, and the toolbar's
 * right button sends the message through the Weibo SDK. The Weibo client's result comes back
 * through onNewIntent or a recreated onCreate into onResponse, which closes the screen on success.
 */
package cn.lorvitor.activity;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.lorvitor.R;
import cn.lorvitor.app.DBApplication;
import cn.lorvitor.app.Utils;
import cn.lorvitor.entity.PicText;
import cn.lorvitor.entity.VideoItem;
import cn.lorvitor.view.toolbar.Toolbar3;
import cn.lorvitor.view.video.CardVideo;

import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.VideoObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.utils.Utility;

/**
 * Acts as the toolbar click handler and as the receiver of Weibo share results.
 */
public class ShareInputActivity extends AppCompatActivity implements
		View.OnClickListener, IWeiboHandler.Response {
	private EditText mEditText;
	private Toolbar toolBar;
	private CardVideo cardVideo;
	private TextView mTextLength;
	private IWeiboShareAPI wbShareApi;
	/**
	 * At most one of videoItem and picText is set, chosen by flag; videoItem being non-null is
	 * what makes shareToSina send a video object.
	 */
	private VideoItem videoItem;
	private PicText picText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.aty_share_input);
		toolBar = (Toolbar) findViewById(R.id.toolBar);
		mTextLength = (TextView) findViewById(R.id.maxtextLength);
		if (toolBar != null) {
			setSupportActionBar(toolBar);
		}
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		Toolbar3.setLeftClickListener(toolBar, this);
		Toolbar3.setTitle(toolBar, getString(R.string._share_title));
		Toolbar3.setRightClickListener(toolBar, "分享", this).setGravity(
				Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		String data = getIntent().getStringExtra("data");
		// Missing or empty data closes the screen at once, and the return leaves the views, the
		// items and wbShareApi unset.
		if (TextUtils.isEmpty(data)) {
			finish();
			return;
		}
		mEditText = (EditText) findViewById(R.id.input_text);
		// A flag other than 0 or 1 leaves both items null and the card empty; sharing then sends
		// only the typed text.
		int flag = getIntent().getIntExtra("flag", 0);
		cardVideo = new CardVideo(findViewById(R.id.card_video));
		if (flag == 0) {
			videoItem = DBApplication.getInstance().gson()
					.fromJson(data, VideoItem.class);
			cardVideo.setVideo(videoItem, false);
		} else if (flag == 1) {
			picText = DBApplication.getInstance().gson()
					.fromJson(data, PicText.class);
			cardVideo.setPicText(picText, false);
		}
		mEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// If a paste makes the text 145 characters, it is cut to the first 140, the cursor
				// goes to the end and the counter shows 0; the setText call fires this listener
				// again with length 140.
				int length = s.length();
				if (length > 140) {
					length = 140;
					mEditText.setText(s.subSequence(0, 140));
					mEditText.setSelection(140);
				}
				mTextLength.setText("" + (140 - length));
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		// Picture-text shares start with a prefilled prompt plus a space, and the cursor is placed
		// after it so typing continues the text.
		if (flag == 1) {
			String shareText = getString(R.string.sharepictext_noti) + " ";
			mEditText.setText(shareText);
			mEditText.setSelection(shareText.length());// 移动光标到末尾
		}
		// The app must be registered with the SDK before any send request.
		wbShareApi = WeiboShareSDK.createWeiboAPI(this,
				"YOUR_WEIBO_APP_KEY");
		wbShareApi.registerApp();
		// When the Activity is recreated, the Weibo result may be in the starting intent, so it is
		// handled here as well as in onNewIntent.
		if (savedInstanceState != null) {
			wbShareApi.handleWeiboResponse(getIntent(), this);
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.toolBar_return) {
			finish();
		} else if (v.getId() == R.id.toolBar_menu) {
			String text = mEditText.getText().toString();
			// Empty input sends nothing.
			if (!TextUtils.isEmpty(text)) {
				shareToSina(text);
			}
		}
	}

	private void shareToSina(String text) {
		// Without an installed Weibo client that supports the API, the click does nothing and
		// shows no message.
		if (wbShareApi.isWeiboAppInstalled()
				&& wbShareApi.isWeiboAppSupportAPI()) {
			WeiboMultiMessage weiboMessage = new WeiboMultiMessage();// 初始化微博的分享消息

			// For a video the message carries only the video object built from the item's title,
			// URL and description; otherwise the typed text goes as a TextObject.
			if (videoItem != null) {
				Utils.log("tag","shareVideo");
				weiboMessage.mediaObject = getVideoObj(videoItem.getTitle(),
						videoItem.getUrl(), videoItem.getDeschead());
			} else {
				TextObject textObject = new TextObject();
				textObject.text = text;
				weiboMessage.textObject = textObject;
			}
			SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
			// The current time in milliseconds serves as the request's transaction id.
			request.transaction = String.valueOf(System.currentTimeMillis());
			request.multiMessage = weiboMessage;
			wbShareApi.sendRequest(this, request);
		}
	}

	@Override
	public void onResponse(BaseResponse baseResponse) {
		// Code 0 closes the screen and toasts; code 2 toasts with the SDK's message; any other
		// code is ignored.
		switch (baseResponse.errCode) {
		case 0:
			finish();
			Toast.makeText(this, "分享成功", Toast.LENGTH_LONG).show();
			break;
		case 2:
			Toast.makeText(this, "分享失败:" + baseResponse.errMsg,
					Toast.LENGTH_LONG).show();
			break;
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// The check matters because onCreate can finish early, before wbShareApi is assigned.
		if (wbShareApi != null)
			wbShareApi.handleWeiboResponse(intent, this);
	}

	/**
	 * 创建文本消息对象。
	 * 
	 * @return 文本消息对象。
	 */
	private TextObject getTextObj() {
		TextObject textObject = new TextObject();
		textObject.text = "text";
		return textObject;
	}

	/**
	 * 创建支持视频数据分享的消息对象。
	 * 
	 * @param title
	 *            标题
	 * @param videoUrl
	 *            视频网页地址
	 * @param desc
	 *            描述
	 */
	private VideoObject getVideoObj(String title, String videoUrl, String desc) {
		// Each share gets a fresh GUID; the same URL is used for the action, data and HD data
		// links, and the duration is fixed at 10.
		VideoObject videoObject = new VideoObject();
		videoObject.identify = Utility.generateGUID();
		videoObject.title = title;
		videoObject.description = desc;

		// 设置缩略图。
		videoObject.setThumbImage(BitmapFactory.decodeResource(getResources(),
				R.drawable.arrow));
		videoObject.actionUrl = videoUrl;
		videoObject.dataUrl = videoUrl;
		videoObject.dataHdUrl = videoUrl;
		videoObject.duration = 10;
		videoObject.defaultText = "艾豆";
		return videoObject;
	}

}
