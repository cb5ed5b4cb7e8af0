/*
 * Builds a settings screen with four checkbox options, a feedback entry, a version label, a logout
 * button and a two-option video radio group. Checkbox states are read from UserSettings slots 1–4
 * in initView and written back as "true"/"false" strings in onPause, so changes are stored only
 * when the fragment pauses. onResume shows the logout button only for a signed-in user. Confirming
 * the logout dialog clears cached collect, conversation, fan and subscription data before it
 * clears the user.
 */
package cn.lorvitor.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.lorvitor.R;
import cn.lorvitor.activity.FeedbackActivity;
import cn.lorvitor.app.User;
import cn.lorvitor.app.UserSettings;
import cn.lorvitor.app.Utils;
import cn.lorvitor.data.sql.Conversation;
import cn.lorvitor.entity.CollectEntity;
import cn.lorvitor.manager.CollectedManager;
import cn.lorvitor.manager.MyFansManager;
import cn.lorvitor.manager.MyRssManager;
import cn.lorvitor.view.DBDialog;

import com.talbetra.Phone;
import com.igexin.sdk.PushManager;
import com.umeng.analytics.MobclickAgent;

public class SettingsFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener,
		android.widget.RadioGroup.OnCheckedChangeListener {


	protected final String tag = SettingsFragment.class.getSimpleName();
	private View mRoot;
	private Button mLoginOut;// 退出登录
	private CheckBox mCheckBox1;
	private CheckBox mCheckBox2;
	private CheckBox mCheckBox3;
	private CheckBox mCheckBox4;
	private Button mFeedback;// 意见反馈
	private TextView mVersion;
	private User mUser;
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
	}
	View findViewById(int id){
		return mRoot.findViewById(id);
	}
	@Override 
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// mRoot must be set before initView, because findViewById reads from it.
		mRoot = getActivity().getLayoutInflater().inflate(R.layout.aty_settings_fm, null);
		initView();
		return mRoot;
	}

	private void initView() {
		
		mLoginOut = (Button) findViewById(R.id.user_loginout);
		mCheckBox1 = (CheckBox) findViewById(R.id.user_settings1);
		mCheckBox2 = (CheckBox) findViewById(R.id.user_settings2);
		mCheckBox3 = (CheckBox) findViewById(R.id.user_settings3);
		mCheckBox4 = (CheckBox) findViewById(R.id.user_settings4);
		mFeedback=(Button) findViewById(R.id.user_feedback);
		mVersion=(TextView) findViewById(R.id.user_version);

		mLoginOut.setOnClickListener(this);
		mFeedback.setOnClickListener(this);
		// onClick has no case for the checkbox ids, so their state is only stored in onPause.
		mCheckBox1.setOnClickListener(this);
		mCheckBox2.setOnClickListener(this);
		mCheckBox3.setOnClickListener(this);
		mCheckBox4.setOnClickListener(this);
		
		// A version code above 10000 replaces the version text with a label that shows the raw
		// code.
		mVersion.setText(getVersion());
		int code = Phone.getAppVersionCode(getActivity());
		if (code > 10000) {
			mVersion.setText("内部版本:"+code);
		}
		
		String s1 = UserSettings.readSettings(getActivity(), 1);
		String s2 = UserSettings.readSettings(getActivity(), 2);
		String s3 = UserSettings.readSettings(getActivity(), 3);
		String s4 = UserSettings.readSettings(getActivity(), 4);

		// Values are compared with "true", the string saveSettings writes for a checked box; any
		// other value leaves the box unchecked.
		if (s1.equals("true")) {
			mCheckBox1.setChecked(true);
		}
		if (s2.equals("true")) {
			mCheckBox2.setChecked(true);
		}
		if (s3.equals("true")) {
			mCheckBox3.setChecked(true);
		}
		if (s4.equals("true")) {
			mCheckBox4.setChecked(true);
		}

		rg = (RadioGroup) findViewById(R.id.settings_videodp);
		rg.setOnCheckedChangeListener(this);

		mVideodp1 = (RadioButton) findViewById(R.id.settings_videodp_1);
		mVideodp2 = (RadioButton) findViewById(R.id.settings_videodp_2);

		// Checking the first option fires onCheckedChanged, which sets the initial text colours;
		// this choice is neither read from nor written to UserSettings.
		mVideodp1.setChecked(true);
	}

	/**
	 * The size span starts at index 8, on the newline after the seven-character title and carriage
	 * return, so the version line is drawn at 14dp converted to pixels.
	 */
	public SpannableString getVersion() {

		String source = "关于豆比欢乐多" + "\r\n" + "版本: " + Phone.getAppVersionName(getActivity());
		SpannableString ss = new SpannableString(source);
		ss.setSpan(new AbsoluteSizeSpan(Utils.dip2px(14)),8, source.length(), 32);
		return ss;
	}

	@Override
	public void onClick(View v) {
		Intent i;
		switch (v.getId()) {
		case R.id.user_feedback:
			i = new Intent(getActivity(), FeedbackActivity.class);
			startActivity(i);
			break;
		case R.id.user_loginout:
			showLoginutDialog();
			break;
		}
	}

	/**
	 * Called from onResume, so the logout button matches the current user each time the page
	 * returns.
	 */
	public void updateUI() {
		
		mUser = User.getUser();
		if(mUser.userid != 0) {
			mLoginOut.setVisibility(View.VISIBLE);
		}else{
			mLoginOut.setVisibility(View.GONE);
		}
	}

	public void showLoginutDialog(){
		final DBDialog dg = DBDialog.show(getActivity(), R.string.prompt, R.string.exit_notice);
		if(dg!=null) {
			dg.setPositiveText(getString(R.string._sure));
			dg.setPostiveListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
						// Local caches are cleared before the user, and the button is hidden at
						// once instead of waiting for onResume.
						dg.dismiss();
						CollectEntity.clear();
						Conversation.clear();
						MyFansManager.getInstance().clear(getActivity());
						MyRssManager.getInstance().clear(getActivity());
						CollectedManager.isSynced = false;

						// The username must be read for unBindAlias before User.clearUser() resets
						// the user.
						User ur = User.getUser();
						PushManager.getInstance().unBindAlias(getActivity(), ur.getUsername());
						User.clearUser();
						mLoginOut.setVisibility(View.GONE);
				}
			}).show();
		}
	}

	/**
	 * Each box is stored as the string form of its checked state, in the same slot initView reads
	 * it from.
	 */
	private void saveSettings() {
		UserSettings.writeSettings(getActivity(), mCheckBox1.isChecked() + "", 1);
		UserSettings.writeSettings(getActivity(), mCheckBox2.isChecked() + "", 2);
		UserSettings.writeSettings(getActivity(), mCheckBox3.isChecked() + "", 3);
		UserSettings.writeSettings(getActivity(), mCheckBox4.isChecked() + "", 4);
    }

	@Override
	public void onResume() {

		super.onResume();
		MobclickAgent.onPageStart(getClass().getSimpleName());
		updateUI();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

	}

	@Override
	public void onPause() {
		// Settings are stored before super.onPause; onPageEnd pairs with the onPageStart call in
		// onResume.
		saveSettings();
		MobclickAgent.onPageEnd(getClass().getSimpleName());
		super.onPause();
	}

	private RadioGroup rg;
	private RadioButton mVideodp1;
	private RadioButton mVideodp2;

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// The selected button turns white and the other one gets the fixed colour; any other id
		// changes nothing.
		switch (checkedId) {
		case R.id.settings_videodp_1:
			mVideodp1.setTextColor(Color.WHITE);
			mVideodp2.setTextColor(0xffdb620d);
			break;
		case R.id.settings_videodp_2:
			mVideodp2.setTextColor(Color.WHITE);
			mVideodp1.setTextColor(0xffdb620d);
			break;
		default:
			break;
		}

	}
	

}
