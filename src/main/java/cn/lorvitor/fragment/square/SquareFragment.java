/*
 * Shows a web page in a retained WebView under a search box, and turns links tapped in the page
 * into native screens. Search text, sent by the keyboard's search action or the submit button,
 * opens SearchResultActivity. The root view and WebView are built once and handed back on later
 * onCreateView calls. SFWebViewClient sends each link to a screen by the id keyword it holds. Vote
 * links first fetch details on DBApplication's pool through getInteractionDetail, which relies on
 * the handler made in onCreate and cleared in onDestroy.
 */
package cn.lorvitor.fragment.square;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.lorvitor.R;
import cn.lorvitor.activity.InteractionDetailActivity;
import cn.lorvitor.activity.ProfileActivity;
import cn.lorvitor.activity.SearchResultActivity;
import cn.lorvitor.activity.VideoActivity;
import cn.lorvitor.app.DBApplication;
import cn.lorvitor.app.Utils;
import cn.lorvitor.entity.DbUser;
import cn.lorvitor.entity.PicText;
import cn.lorvitor.https.UrlUtils;
import cn.lorvitor.interaction.entity.InteractionTopic;
import cn.lorvitor.interaction.entity.InteractionVotes;
import cn.lorvitor.view.SearchView;

import com.talbetra.AtyUtils;
import com.talbetra.HttpUtils;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SetJavaScriptEnabled")
public class SquareFragment extends Fragment implements View.OnClickListener, TextView.OnEditorActionListener {
	
	String tag="SquareFragment";
	
	private WebView webView;
	private View mRoot;
	private SearchView mInput;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		// Keeps the fragment's fields across configuration changes, so webView survives and
		// onCreateView takes its reuse branch instead of reloading the page.
		setRetainInstance(true);
		handler = new Handler();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (webView == null) {
			mRoot = inflater.inflate(R.layout.fm_tab_square, null);
			webView = (WebView) mRoot.findViewById(R.id.webview);
			webView.getSettings().setJavaScriptEnabled(true);
			// With no cache, the page is loaded from the network each time the view is first
			// built.
			webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
			webView.setWebViewClient(new SFWebViewClient());
			webView.loadUrl("http://m.lorvitor.cn/guangchang/");

			mInput = (SearchView) mRoot.findViewById(R.id.search_view);
			mInput.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
			mInput.setOnEditorActionListener(this);
			
			mRoot.findViewById(R.id.search_submit).setOnClickListener(this);

			// Any touch on the page hides the soft keyboard; returning false lets the WebView
			// still scroll and handle the click.
			webView.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN
							|| event.getAction() == MotionEvent.ACTION_CANCEL) {
						Utils.hideInputPanel(getActivity());
					}
					return false;
				}
			});
		} else {
			// A reused root may still be attached to the previous container, and adding it to the
			// new one would fail, so it is detached first; this cast requires that parent to be a
			// FrameLayout.
			FrameLayout fl = (FrameLayout) mRoot.getParent();
			if (fl != null) {
				fl.removeView(mRoot);
			}
		}
		return mRoot;
	}

	@Override
	public void onPause() {
		super.onPause();
		webView.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Queued detail tasks check this handler and do nothing once it is null.
		handler = null;
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		boolean doSearch = false;
		if (actionId == EditorInfo.IME_ACTION_SEARCH
				|| (event != null && KeyEvent.KEYCODE_ENTER == event.getKeyCode())) {
			String words = mInput.getText();
			if (!"".equals(words)) {
				mInput.setText("");
				startActivity(new Intent(getActivity(),
						SearchResultActivity.class).putExtra("words", words));
			}
			doSearch = true;
		}
		return doSearch;
	}

	/**
	 * Returns -1 for any text that does not parse, e.g. "42" gives 42 but "4a" or null gives -1;
	 * callers treat -1 as no id.
	 */
	private int integerValue(String value) {
		try {
			return Integer.parseInt(value);
		} catch (Exception e) {
			return -1;
		}
	}

	private Handler handler;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.search_submit:
			String words = mInput.getText();
			Utils.hideInputPanel(getActivity());
			if (!"".equals(words)) {
				mInput.setText("");
				startActivity(new Intent(getActivity(),
						SearchResultActivity.class).putExtra("words", words));
			}
			break;
		default:
			break;
		}
	}

	/**
	 * With flag 0 the response's "voteVO" object becomes InteractionVotes, otherwise "talkVO"
	 * becomes InteractionTopic, and either is passed as "DATA"; a null response shows a toast on
	 * the main thread, bad JSON is only logged.
	 */
	private void getInteractionDetail(final String url, final int flag) {
		Runnable task = new Runnable() {

			@Override
			public void run() {
				// Checked once when the task starts, so a request queued before onDestroy is
				// skipped entirely.
				if (handler != null) {
					String rs = HttpUtils.httpGetString(url);
					if (rs == null)
						handler.post(new Runnable() {

							@Override
							public void run() {
								AtyUtils.showToast(getActivity(),
										R.string.msg_canot_find);
							}
						});
					else
						try {
							Intent i = new Intent(getActivity(),
									InteractionDetailActivity.class);
							if (flag == 0) {
								JSONObject obj = new JSONObject(rs)
										.getJSONObject("voteVO");
								InteractionVotes iv = InteractionVotes
										.fromJson(obj);
								i.putExtra("DATA", iv);
							}else {
								JSONObject obj = new JSONObject(rs)
										.getJSONObject("talkVO");
								InteractionTopic it = InteractionTopic
										.fromJson(obj);
								i.putExtra("DATA", it);
							}
							startActivity(i);
						} catch (JSONException e) {
							Utils.log(tag, "getInteractionDetail:"+rs);
						}
				}
			}
		};
		DBApplication.getInstance().submit(task);
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		Utils.log(tag, "onDetach");
	}
	
	class SFWebViewClient extends WebViewClient
	{
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {		
			Utils.log(tag, url);
			if(url.contains("videoId")){			
				// The id is everything after the first '=', e.g. "...?videoId=15" gives "15" and
				// then 15; string2Int falls back to 0, which opens nothing.
				int index = url.indexOf("=");
				String videoId = url.substring(index+1, url.length());
				int vid = Utils.string2Int(videoId, 0);
				if(vid != 0){
					VideoActivity.startWithJustId(getActivity(),vid, 0);
				}
			}else if(url.contains("userId")){
				int index = url.indexOf("=");
				String userid = url.substring(index+1, url.length());
				Intent i = new Intent(getActivity(), ProfileActivity.class);
				DbUser ur = new DbUser();
				ur.userid = integerValue(userid);
				if (ur.userid != -1) {
					i.putExtra("DbUser", ur);
					startActivity(i);
				}
			}else if(url.contains("picId")){
				PicText pt = new PicText();
				pt.setId(integerValue(url.substring(url.indexOf("=") + 1)));
				pt.setTag("\ufffd\ufffd\u0426");
				pt.setTitle("\u037c\ufffd\u0132\ufffd\ufffd\ufffdtitle");
				PicText.startDetailActivity(getActivity(), pt);
			}else if(url.contains("voteId")){
				int index = url.indexOf("=");
				String id = url.substring(index+1, url.length());
				try {
					// A non-numeric id makes Integer.valueOf throw, and the link is then ignored.
					String voteInfo = UrlUtils.getVoteInfo(Integer.valueOf(id));
					getInteractionDetail(voteInfo, 0);
				} catch (Exception e) {
					
				}
			}
			return true;
		}
	};
}
