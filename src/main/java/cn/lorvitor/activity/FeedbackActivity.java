/*
 * Collects feedback text and a contact string, sends them with the device IMEI through
 * ServiceUtils.feedback, and then closes the screen. A tap on the submit button reaches doFeedback
 * through onClick. When both fields are non-empty, the request is fired, the fields are cleared,
 * and a non-cancelable progress dialog stays up for 1200 ms before the activity finishes, whatever
 * the request returns. Otherwise a warning dialog asks for valid input.
 */
package cn.lorvitor.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cn.lorvitor.R;
import cn.lorvitor.activity.superactivity.SuperTitle2CenterToolbarActivity;
import cn.lorvitor.https.OnHttpError;
import cn.lorvitor.https.OnHttpResult;
import cn.lorvitor.https.ServiceUtils;

import com.talbetra.Phone;

import java.io.InputStream;

/**
 * 用户反馈
 */
public class FeedbackActivity extends SuperTitle2CenterToolbarActivity {
	protected final String tag = "FeedbackActivity";

	private EditText mContent;
	private EditText mContact;
	private Button mSubmit;

	private Handler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.aty_feedback);
		// The switch has only a default branch, so messages do nothing; the handler is used by
		// doFeedback to post the delayed dismiss-and-finish.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {

				default:
					break;
				}
			}
		};
		initView();
	}

	private void initView() {
		setTitle(R.string.feed_back);

		mContent = (EditText) findViewById(R.id.feedback_content);
		mContact = (EditText) findViewById(R.id.feedback_contact);

		mSubmit = (Button) findViewById(R.id.feedback_submit);
		mSubmit.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.feedback_submit:
			doFeedback();
			break;

		default:
			break;
		}
	}

	private void doFeedback() {
		String content = mContent.getText().toString();
		String contact = mContact.getText().toString();

		// With allowEmpty false, both null and "" count as missing, while whitespace-only text
		// passes.
		boolean isNull1 = isNull(content, false);
		boolean isNull2 = isNull(contact, false);
		if (!isNull1 && !isNull2) {
			feedback(contact, content);

			mContent.setText("");
			mContact.setText("");

			// The dialog appears right after the request is queued, and the fixed 1200 ms delay
			// does not wait for a response.
			final ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage("正在提交反馈信息,     \n感谢您的宝贵意见!");// 提示信息
			dialog.setCancelable(false);
			dialog.show();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					dialog.dismiss();
					finish();
				}
			}, 1200);
		} else {
			AlertDialog.Builder mBuilder = new AlertDialog.Builder(this);
			mBuilder.setTitle("提示");
			mBuilder.setIcon(android.R.drawable.ic_dialog_alert);
			mBuilder.setMessage("请输入正确的反馈信息!");// 提示信息
			mBuilder.setPositiveButton("确定", null);
			mBuilder.setCancelable(false);
			mBuilder.show();
		}
	}

	/**
	 * Returns true for null in every case, and for "" only when allowEmpty is false; for example
	 * isNull("", true) is false.
	 */
	public static boolean isNull(String target, boolean allowEmpty) {
		if (target == null || (!allowEmpty && target.equals("")))
			return true;
		return false;
	}

	public void feedback(String contact, String problem) {
		// Both callbacks are empty, so the request's success or failure has no effect on the
		// screen.
		ServiceUtils.feedback(contact, problem, Phone.getIMEI(this),
				new OnHttpResult() {

					@Override
					public void onGetResult(InputStream is) {
					}
				}, new OnHttpError() {
					@Override
					public void onGetError(String errorMsg) {
					}
				});
	}
}
