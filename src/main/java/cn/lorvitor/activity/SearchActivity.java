/*
 * Shows a search screen: a typed query or a tapped word opens SearchResultActivity with that word
 * as the "words" extra. Past queries are kept in memory in listHistory, loaded from the
 * "SearchHistory" preferences in onCreate and written back in onDestroy. SearchAdapter shows that
 * list with one action row at the end. Each onResume builds a fresh adapter and, while no hot
 * words are held yet, fetches them on DBApplication's pool. Once parsed, they are posted through
 * the handler and added as two-word rows to the list footer.
 */
package cn.lorvitor.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.lorvitor.R;
import cn.lorvitor.app.DBApplication;
import cn.lorvitor.app.Utils;
import cn.lorvitor.https.UrlUtils;
import cn.lorvitor.view.SearchView;

import com.talbetra.HttpUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {
	String tag = SearchActivity.class.getSimpleName();

	protected static final int SET_HOTWORD = 52;
	private View mReturn;
	private SearchView mSv;
	private View mSubmit;
	private ListView listview;
	private String mCurWords;
	private List<String> hotwordList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.aty_search);
		initHandler();
		initView();

		// History is stored as one string of queries joined by ";". Repeated entries are dropped
		// on load, so each word appears once.
		SharedPreferences pref = getSharedPreferences("SearchHistory", MODE_PRIVATE);
		String his = pref.getString("history", "");
		listHistory = new ArrayList<String>();
		if (his.length() > 1) {
			String[] hiss = his.split(";");
			if (hiss != null && (hiss.length > 0)) {
				for (String str : hiss) {
					if (!listHistory.contains(str)) {
						listHistory.add(str);
					}
				}
			}
		}
	}

	private Handler handler;
	private void initHandler() {
		// Created on the main thread in onCreate, so posting to it runs work on the UI thread.
		// onDestroy nulls it so a late network result is not posted to a finished screen.
		handler = new Handler() {
		};
	}

	private void initView() {
		mReturn = findViewById(R.id.titlebar_return);
		mSv = (SearchView) findViewById(R.id.search_view);
		mSubmit = findViewById(R.id.search_submit);
		mSubmit.setOnClickListener(this);
		listview = (ListView) findViewById(R.id.listview);

		mReturn.setOnClickListener(this);
		listview.setOnItemClickListener(this);

		// The footer holds a title line, and the hot-word rows are appended below it when they
		// arrive.
		footer = new LinearLayout(this);
		TextView tv = new TextView(this);
		tv.setText(R.string.hotwords_list);
		tv.setTextColor(0xFF646464);
		LinearLayout.LayoutParams lps = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lps.bottomMargin = 5;
		lps.topMargin = 5;
		footer.setOrientation(LinearLayout.VERTICAL);
		tv.setBackgroundResource(R.drawable.background_bottom_line);
		footer.addView(tv, lps);
		tv.setPadding((int) Utils.DENSITY * 12, 10, 0, 10);
		listview.addFooterView(footer);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The fetch is started before a new adapter is built. The adapter's collapsed or expanded
		// state is then recomputed from the current history size on every resume.
		getRecommend();
		setAdapter();
	}

	public void setAdapter() {
		adapter = new SearchAdapter();
		listview.setAdapter(adapter);
	}

	private List<String> listHistory;

	private void getRecommend() {
		// A failed request or parse before the list is built leaves hotwordList null, so the next
		// onResume tries again.
		if (hotwordList == null || hotwordList.size() <= 0) {
			final String url = UrlUtils.getRecommendKeys();
			Runnable runa = new Runnable() {
				@Override
				public void run() {
					String rs = HttpUtils.httpGetString(url);
					try {
						getRecommendKeysResult(rs);
					} catch (Exception e) {
					}
				}
			};

			DBApplication.getInstance().submit(runa);
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.titlebar_return:
			finish();
			break;
		case R.id.search_submit:
			mCurWords = mSv.getText();
			if (!"".equals(mCurWords)) {
				// A new query goes to the top of the history. A repeated one keeps its old place.
				if (!listHistory.contains(mCurWords)) {
					listHistory.add(0, mCurWords);
					adapter.notifyDataSetChanged();
				}
				searchVideo(mCurWords);
			}
			break;
		default:
			// Hot-word TextViews come from getRecommendView and trigger a search with their text.
			// ImageButtons are the delete buttons of history rows, tagged with their word in
			// getHistoryItemView.
			if (v instanceof TextView) {
				TextView tv = (TextView) v;
				mCurWords = tv.getText().toString();
				searchVideo(mCurWords);
			} else if (v instanceof ImageButton) {
				Object tag = v.getTag();
				if (tag != null) {
					String word = (String) tag;
					listHistory.remove(word);
					adapter.notifyDataSetChanged();
				}
			}
			break;
		}

	}

	public void clearSearchHistory() {
		SharedPreferences pref = getSharedPreferences("SearchHistory", MODE_PRIVATE);
		pref.edit().putString("history", "").commit();
	}

	private void saveSearchHistory() {

		// Writes the list back in the same ";"-joined form that onCreate reads. For ["a","b"] it
		// stores "a;b".
		if (listHistory != null) {
			SharedPreferences prefs = getSharedPreferences("SearchHistory", MODE_PRIVATE);
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < listHistory.size(); i++) {
				sb.append(listHistory.get(i));
				if (i != listHistory.size() - 1) {
					sb.append(";");
				}
			}
			prefs.edit().putString("history", sb.toString()).commit();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		handler = null;
		saveSearchHistory();
	}

	private LinearLayout footer;
	private SearchAdapter adapter;

	private class SearchAdapter extends BaseAdapter {
		/**
		 * Starts collapsed only when there are more than 6 entries. Short lists are shown in full
		 * and their last row offers clearing instead.
		 */
		boolean expand = false;
		public SearchAdapter() {
			int c = listHistory == null ? 0 : listHistory.size();
			if (c > 6) {
				expand = false;
			} else {
				expand = true;
			}
		}

		@Override
		public int getCount() {
			int i = listHistory == null ? 0 : listHistory.size();
			// Adds one row for the action at the end, and only when there is history. Collapsed,
			// the count stops at 7. For 10 entries that gives 11 rows expanded and 7 (6 words plus
			// the action) collapsed.
			i = i > 0?i + 1:i;
			return (!expand && i >= 7) ? 7 : i;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return getHistoryItemView(position);
		}

		@SuppressLint("InflateParams")
		public View getHistoryItemView(int position) {
			View v = null;
			// The last row is the action: "clear history" when expanded, "show all" when
			// collapsed. onItemClick uses the same position to decide what a tap does.
			if (position == (getCount() - 1)) {
				TextView view = new TextView(SearchActivity.this);
				v = view;
				if (expand) {
					view.setText(R.string.clear_search_history);
				} else {
					view.setText(R.string.showall_searchhistory);
				}
				view.setPadding(0, 20, 0, 20);
				view.setGravity(Gravity.CENTER);
				view.setTextColor(getResources().getColor(R.color.themecolor));
			} else {
				v = getLayoutInflater().inflate(R.layout.listitem_history, null);
				String str = listHistory.get(position);
				TextView tv = (TextView) v.findViewById(R.id.text);
				View delete = v.findViewById(R.id.delete);
				delete.setOnClickListener(SearchActivity.this);
				delete.setTag(str);
				tv.setText("" + str);
			}
			return v;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Positions before the last row map directly to listHistory indexes. The footer lies past
		// getCount()-1 and matches neither branch.
		if (position >= 0 && position < adapter.getCount() - 1) {
			mCurWords = listHistory.get(position);
			searchVideo(mCurWords);
		} else if (position == (adapter.getCount() - 1)) {
			if (adapter.expand) {// 清除历史记录
				// Clears both the in-memory list and the stored string. onDestroy would otherwise
				// save whatever is left.
				listHistory.clear();
				adapter.notifyDataSetChanged();
				clearSearchHistory();
			} else {
				adapter.expand = true;
				adapter.notifyDataSetChanged();
			}
		}
	}

	private void searchVideo(String words) {
		// Sends mCurWords rather than the parameter. Every caller sets mCurWords to the same word
		// first.
		startActivity(new Intent(this, SearchResultActivity.class).putExtra("words", mCurWords));
	}

	private void getRecommendKeysResult(String result) throws JSONException {
		JSONObject jo = new JSONObject(result);
		// Expects a JSON object with a "list" array whose items each carry a "words" string.
		JSONArray arr = jo.getJSONArray("list");
		hotwordList = new ArrayList<String>();
		for (int i = 0; i < arr.length(); i++) {
			JSONObject obj = arr.getJSONObject(i);
			String words = obj.getString("words");
			hotwordList.add(words);
		}
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Walks the words two at a time, one row per pair. With 4 words, the rows
					// (0,1) and (2,3) are added and the second gets recom_last. With an odd count
					// the last word has no partner and is not added.
					for (int i = 0; (i + 1) < hotwordList.size(); i++) {
						LinearLayout.LayoutParams lps = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) Utils.DENSITY * 46);

						View child = getRecommendView(hotwordList.get(i), hotwordList.get(i + 1));
						footer.addView(child, lps);
						i++;
						if (((i + 1) == hotwordList.size()) || (i == hotwordList.size())) {
							child.setBackgroundResource(R.drawable.recom_last);
						}
					}
					footer.setBackgroundResource(R.drawable.background_bottom_line);
				}
			});
		}
	}

	@SuppressLint("InflateParams")
	private View getRecommendView(String text1, String text2) {
		View v = getLayoutInflater().inflate(R.layout.listitem_search_recommend, null);

		TextView tv1 = (TextView) v.findViewById(R.id.text1);
		TextView tv2 = (TextView) v.findViewById(R.id.text2);
		tv1.setText(text1);
		tv2.setText(text2);
		// Both words send their clicks to onClick's default branch, which searches for the tapped
		// text.
		tv1.setOnClickListener(this);
		tv2.setOnClickListener(this);
		return v;
	}
}
