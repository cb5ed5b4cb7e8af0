/*
 * Lets the user review and extend a list of related videos. The screen is handed a JSON array in
 * the "data" extra, turns each element into a VideoItem with the app's Gson, shows the list in a
 * RelateContentFragment and fills in the count labels. Typing non-blank text in the search view
 * opens an overlay board holding a second fragment and fetches matching videos for it. Clearing
 * the text, tapping cancel or pressing Back closes the board and merges that fragment's selection
 * into the main list. Leaving through return, finish or Back sets the main list as JSON under
 * "data" with RESULT_OK.
 */
package cn.lorvitor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.lorvitor.R;
import cn.lorvitor.app.DBApplication;
import cn.lorvitor.app.Utils;
import cn.lorvitor.entity.VideoItem;
import cn.lorvitor.https.UrlUtils;
import cn.lorvitor.interaction.fragment.RelateContentFragment;
import cn.lorvitor.view.SearchView;
import cn.lorvitor.view.toolbar.Toolbar3;

import com.talbetra.AtyUtils;
import com.talbetra.callback.Http2UIObjectCallback;
import com.talbetra.easyloading.ActivityTool;
import com.talbetra.request.HttpClient;
import com.talbetra.request.HttpParams;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RelatedContentActivity extends AppCompatActivity
    implements View.OnClickListener {

	/**
	 * Key for every search request, used by dismissSearchResultBoard and onDestroy to cancel
	 * pending ones.
	 */
	final String tag = "RelatedContentActivity";
	private TextView mRelateds, mRelatedNumber;
	private RelateContentFragment fragment;
	private SearchView searchView;
	private View mMenu, mReturn, mFinish;
	/**
	 * Non-null only while a search board is open; dismissSearchResultBoard resets it to null so
	 * the next search builds a fresh board.
	 */
	private RelateContentFragment searchResult;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.aty_related_content);
		initView();
		initFragmentWithData();		
	}

	private void initView() {
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolBar);
		setSupportActionBar(toolbar);
		mReturn = Toolbar3.setLeftClickListener(toolbar, this);
		mMenu = Toolbar3.setRightClickListener(toolbar, getString(R.string.cancel), this);
		mFinish = findViewById(R.id.finish);
		mFinish.setOnClickListener(this);
		mRelatedNumber = (TextView) findViewById(R.id.content_number);
		mRelateds = (TextView) findViewById(R.id.relateds);
		searchView = (SearchView) findViewById(R.id.search_view);
		searchView.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Length is measured on trimmed text, so spaces alone count as empty and close the
				// board. Every non-blank edit calls showSearchResultBoard, which sends a new
				// search request.
				int length = s.toString().trim().length();
				setSearchViewMargin(length);
				if (length == 0) {
					dismissSearchResultBoard();
				}else {
					showSearchResultBoard();
				}
			}
		});
	}

	private void initFragmentWithData() {
		fragment = new RelateContentFragment();
		// replace drops a fragment that a recreated screen got back, which holds no list.
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.fragment, fragment).commit();
		// Malformed JSON in the extra lands in the catch below, which leaves the fragment empty
		// and the count labels unset.
		String data = getIntent().getStringExtra("data");
		try {
			JSONArray arr = new JSONArray(data);
			List<VideoItem> list = new ArrayList<VideoItem>();
			JSONObject obj;
			VideoItem item;
			for (int i = 0; i < arr.length(); i++) {
				obj = arr.getJSONObject(i);
				item = DBApplication.getInstance().gson()
						.fromJson(obj.toString(), VideoItem.class);
				list.add(item);
			}
			// The fragment gets the list only when it is non-empty, but both labels are set either
			// way. For example, a 3-element array shows the count 3 with the related label, and
			// "[]" shows 0 with the unrelated label.
			if (list.size() > 0) {
				fragment.setDataList(list);
			}
			mRelatedNumber.setText(getString(R.string._related_number, list.size()));
			mRelateds.setText(list.size() == 0 ? R.string._relate_unrelated
					: R.string._relate_related);
		} catch (JSONException e) {
			Utils.log(tag, "" + e.getMessage());
		}
	}
	
	private void showSearchResultBoard() {		
		// The first non-blank text of an opening inflates the board, shows it full-screen through
		// ActivityTool and puts a new fragment into R.id.fragment1. Later edits reuse that board
		// and only send a new request.
		if (searchResult == null) {
			View view = LayoutInflater.from(this).inflate(
					R.layout.board_search_myvideo_result, null);
			ActivityTool.showView(this, view, ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);
			searchResult = new RelateContentFragment();
			getSupportFragmentManager().beginTransaction().replace(R.id.fragment1, searchResult).commit();
		}
		HttpParams params = UrlUtils.getUsersVideoBySearch(
				searchView.getText(), 1735, 1, 20);
		HttpClient.getInstance().get(
				tag,
				params,
				new Http2UIObjectCallback<List<VideoItem>>() {

					@Override
					public List<VideoItem> onHttpSuccess(String data) {
						// Turns the raw body into the list that onSuccess then receives.
						return VideoItem.parseSearchResult(data);
					}

					@Override
					public void onSuccess(List<VideoItem> data) {
						// The board may have been closed, and searchResult nulled, before the
						// reply arrives, so results for a closed board are dropped.
						if (searchResult != null) {
							searchResult.setDataList(data);
							searchResult.setOriginalList(fragment.getRelatedVideos());
						}
					}

					@Override
					public void onEmpty() {
						if (searchResult != null) {
							searchResult.setEmpty();
						}
					}

					@Override
					public void onFailure(int errorCode, String errorInfo) {
						AtyUtils.showToast(RelatedContentActivity.this,
								"网络异常,请稍后再试");
					}
				});
	}
	
	private boolean dismissSearchResultBoard() {
		// Returns whatever ActivityTool.dismiss reports. Only when it reports true is the search
		// fragment's selection appended to the main fragment, the labels recomputed and pending
		// searches cancelled. The size is read back from the main fragment after appendList, so
		// the count shows whatever the merge produced.
		boolean result = ActivityTool.dismiss(this);
		if (result) {
			List<VideoItem> list = searchResult.getRelatedVideos();
			if (list != null && list.size() > 0) {
				fragment.appendList(list);
			}
			list = fragment.getRelatedVideos();
			int size = 0;
			if (list != null) {
				size = list.size();
			}
			mRelatedNumber.setText(getString(R.string._related_number, size));
			mRelateds.setText(size == 0 ? R.string._relate_unrelated
					: R.string._relate_related);
			HttpClient.getInstance().cancel(tag);
		}
		searchResult = null;
		return result;
	}
	
	/**
	 * Margins are given in dp and scaled by Utils.DENSITY. With empty text the search view gets a
	 * left margin of 0 and a right margin of 8dp, and the return button is shown. With text it
	 * gets 8dp left and 64dp right, making room for the visible cancel item. At DENSITY 2.0, 8dp
	 * is 16px and 64dp is 128px.
	 */
	private void setSearchViewMargin(int textLength) {
		Toolbar.LayoutParams lps = (Toolbar.LayoutParams) searchView.getLayoutParams();
		int leftMargin, rightMargin;
		rightMargin = (int) (8 * Utils.DENSITY);
		leftMargin = 0;
		if (textLength > 0) {
			leftMargin = rightMargin;
			rightMargin = (int) (64 * Utils.DENSITY);
		}
		lps.rightMargin = rightMargin;
		lps.leftMargin = leftMargin;
		searchView.setLayoutParams(lps);
		if (textLength == 0) {
			mMenu.setVisibility(View.GONE);
			mReturn.setVisibility(View.VISIBLE);
		}else {
			mMenu.setVisibility(View.VISIBLE);
			mReturn.setVisibility(View.GONE);
			
		}
	}

	@Override
	public void onClick(View v) {
		// Return and finish both record the result before finishing. Cancel clears the search text
		// and closes the board.
		if (v.getId() == R.id.toolBar_return)
		{
			Utils.hideInputPanel(this);
			setRelateResult();
			finish();
		} else if (v.getId() == R.id.search_view)// 搜索按钮
		{
			startActivity(new Intent(this, SearchMyContentActivity.class));
		} else if (v.getId() == R.id.finish) {
			setRelateResult();
			finish();
		} else if (v.getId() == R.id.toolBar_menu) {
			Utils.hideInputPanel(this);
			v.setVisibility(View.GONE);
			searchView.setText("");
			dismissSearchResultBoard();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// When a search board is open, Back only closes it and clears the text, consuming the
		// event. Otherwise the result is recorded before the default handling runs.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			if (dismissSearchResultBoard()) {
				searchView.setText("");
				return true;
			}
			setRelateResult();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Any touch anywhere hides the keyboard, and the event is then dispatched as usual.
		Utils.hideInputPanel(this);
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * Always returns RESULT_OK. The "data" extra holds the Gson JSON of the main list, or "[]"
	 * when that list is null or empty, the same array format onCreate parses.
	 */
	private void setRelateResult() {
		List<VideoItem> list = fragment.getRelatedVideos();
		if (list != null && list.size() > 0) {
			Intent intent = new Intent().putExtra("data",
					DBApplication.getInstance().gson().toJson(list));
			setResult(RESULT_OK, intent);
		} else {
			Intent intent = new Intent().putExtra("data", "[]");
			setResult(RESULT_OK, intent);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels any search request still pending under tag.
		HttpClient.getInstance().cancel(tag);
	}
}
