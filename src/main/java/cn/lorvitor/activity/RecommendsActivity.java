/*
 * Runs a two-step recommendation screen. The user first toggles interest tags in a grid, then sees
 * a list of users recommended for the checked tags. The mNext label marks the step. When it shows
 * the finish text, a tap follows everyone in listDbUr, saves the recommend flag and closes;
 * otherwise the tap moves to the list step. Fetched users are added to MyRssManager and followed
 * as soon as they arrive. Network work is submitted to DBApplication's background executor, and
 * results return through runOnUiThread.
 */
package cn.lorvitor.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.lorvitor.R;
import cn.lorvitor.adapter.FansListAdapter;
import cn.lorvitor.app.DBApplication;
import cn.lorvitor.app.User;
import cn.lorvitor.app.UserSettings;
import cn.lorvitor.app.Utils;
import cn.lorvitor.entity.DbUser;
import cn.lorvitor.https.UrlUtils;
import cn.lorvitor.manager.MyRssManager;

import com.talbetra.AtyUtils;
import com.talbetra.HttpUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecommendsActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener{
	final String tag = "RecommendsActivity";
	private TextView mNext, mTitle,mNoti;
	private ListView listview;
	private GridView gridview;
	private Button mSkip;
	private User ur;
	private FansListAdapter adapter;
	private List<DbUser> listDbUr;
	private GridAdapter gridAdapter;
	/**
	 * Shown in this order by GridAdapter, which picks images by the same position from two fixed
	 * four-entry arrays.
	 */
	private String[] tags = { "体育", "搞笑", "电影", "音乐" };
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.aty_recommends);
		ur = User.getUser();
		listDbUr = new ArrayList<DbUser>();
		initView();
	}
	
	private void initView(){
		mSkip = (Button) findViewById(R.id.title_menubtn);
		mSkip.setOnClickListener(this);
		mTitle = (TextView) findViewById(R.id.title);
		mNext = (TextView) findViewById(R.id.next);
		listview = (ListView) findViewById(R.id.listview);
		gridview = (GridView) findViewById(R.id.gridview);
		gridAdapter = new GridAdapter(tags);
		gridview.setAdapter(gridAdapter);
		gridview.setOnItemClickListener(this);
		mNext.setOnClickListener(this);
		mNoti = (TextView) findViewById(R.id.noti_iv);
		mNoti.setVisibility(View.GONE);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_menubtn:
			// Skipping and finishing both store flag 1 before closing.
			UserSettings.saveRecommendFlags(this, 1);
			finish();
			break;
		case R.id.next:
			// The step is detected by comparing the button label with the finish string set by
			// showRecommendUsers.
			if (mNext.getText().toString().equals(getString(R.string._finish))) {
					concernAllUsers();
					UserSettings.saveRecommendFlags(this, 1);
					finish();
			}else {
				// A null result means no tag is checked, so the screen stays on the grid and a
				// hint toast is shown.
				String[] ss = gridAdapter.getCheckedItems();
				if (ss != null) {
					gridview.setVisibility(View.GONE);
					listview.setVisibility(View.VISIBLE);
					mNoti.setVisibility(View.VISIBLE);
					showRecommendUsers(ss);
				}else {
					AtyUtils.showToast(this, getString(R.string._select_interested_tag));
				}
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Collects every listed user's id and sends them all in one GET request, built by joining the
	 * two parts from UrlUtils.concernUsers with "?". An empty or null list sends nothing, and the
	 * response is ignored.
	 */
	private void concernAllUsers(){
		if (listDbUr != null && listDbUr.size() != 0) {
			int[] ids = new int[listDbUr.size()];
			for (int i = 0; i < listDbUr.size(); i++) {
				ids[i] = listDbUr.get(i).userid;
			}
			final String[] ss = UrlUtils.concernUsers(ur.userid,ids);
			Runnable runa = new Runnable() {
				@Override
				public void run() {
					HttpUtils.httpGetString(ss[0] + "?" + ss[1]);
				}
			};
			DBApplication.getInstance().submit(runa);
		}
	}

	/**
	 * Switches the labels to the list step, then posts the checked tags on a background task. Each
	 * user in "usersList" other than the current user is added to MyRssManager and listDbUr. The
	 * whole list is then followed and shown. A null response, an empty array or a JSONException
	 * falls through to the false result.
	 */
	private void showRecommendUsers(final String... tags) {
		mSkip.setText("");
		mNext.setText(getString(R.string._finish));
		mTitle.setText(R.string._recommend_users_title);
		// Each round fills a list of its own, so users of an earlier round are not shown or
		// followed again.
		listDbUr = new ArrayList<DbUser>();
		Runnable runa = new Runnable() {
			@Override
			public void run() {
				final String[] ss = UrlUtils.getRecommendUsers(ur.userid,tags);
				String rs = HttpUtils.httpPostString(ss[0], ss[1]);
				if (rs != null) {
					try {
						final JSONArray arr = new JSONObject(rs).getJSONArray("usersList");
						if (arr != null && arr.length() > 0) {
							for (int i = 0; i < arr.length(); i++) {
								final DbUser tmp = DbUser.parse(arr.getJSONObject(i));
								if (ur.userid != tmp.userid) {
									MyRssManager.getInstance().add(tmp);
									listDbUr.add(tmp);
								}
								
							}
							concernAllUsers();
							showRecommendUsers(true);
							return;
						}                           
					} catch (JSONException e) {
						Utils.log(tag, "" + e);
					}
				}
				showRecommendUsers(false);
			}
		};
		DBApplication.getInstance().submit(runa);
	}
	
	/**
	 * Touches views on the UI thread. Success shows listDbUr in a FansListAdapter with flag 1.
	 * Failure only logs, so the list view keeps its previous content.
	 */
	private void showRecommendUsers(final boolean result){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (result) {
					adapter = new FansListAdapter(listDbUr, RecommendsActivity.this);
					adapter.flag = 1;
					listview.setAdapter(adapter);
				}else {
					Utils.log(tag, ""+result+"");
				}
			}
		});
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		super.onKeyDown(keyCode, event);
		// Back on the list step restores the grid and the original labels. The tags checked in
		// gridAdapter stay checked.
		if (keyCode == KeyEvent.KEYCODE_BACK && listview.getVisibility() == View.VISIBLE) {
			gridview.setVisibility(View.VISIBLE);
			listview.setVisibility(View.GONE);
			mNoti.setVisibility(View.GONE);
			mNext.setText(R.string._next);
			mSkip.setText(R.string._skip);
			mTitle.setText(R.string._choice_interest);
		}
		return false;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
		switch (parent.getId()) {
		case R.id.gridview:
			gridAdapter.toggleItem(position);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Grid of interest tags, with a parallel checkeds array holding 1 for checked and 0 for
	 * unchecked per position.
	 */
	public static class GridAdapter extends BaseAdapter{
		private String[] tags;
		private int[] tagImgs = {R.drawable.sport,R.drawable.funny,R.drawable.movie,R.drawable.music};
		private int[] tagImgs1 = {R.drawable.sport_color,R.drawable.funny_color,R.drawable.movie_color,R.drawable.music_color};
		private int[] checkeds;
		public GridAdapter(String[] tags) {
			super();
			this.tags = tags;
			checkeds = new int[tags.length];
		}
		
		@Override
		public int getCount() {
			return tags.length;
		}

		@Override
		public String getItem(int position) {
			return tags[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			 // Both images are sized to a quarter of Utils.SWIDTH; a value of 1080 gives 270 by
			 // 270. The overlay shows the colored image when checked and a transparent image
			 // otherwise.
			 View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.recommend_tag, null);
			 TextView tv1 = (TextView) v.findViewById(R.id.text1);
			 ImageView iv1 = (ImageView) v.findViewById(R.id.imageview);
			 ImageView iv2 = (ImageView) v.findViewById(R.id.imageview1);
			 tv1.setText(tags[position]);
			 iv1.setImageResource(tagImgs[position]);
			 ViewGroup.LayoutParams lps = iv1.getLayoutParams();
			 lps.width = Utils.SWIDTH/4;
			 lps.height = Utils.SWIDTH/4;
			 iv1.setLayoutParams(lps);
			 lps = iv2.getLayoutParams();
			 lps.width = Utils.SWIDTH/4;
			 lps.height = Utils.SWIDTH/4;
			 iv2.setLayoutParams(lps);
			if (checkeds[position] == 0) {
				iv2.setImageResource(R.drawable.transparent_png);
			} else {
				iv2.setImageResource(tagImgs1[position]);
			}
			return v;
		}
		
		
		/**
		 * Returns the checked tags in grid order, or null when none are checked, never an empty
		 * array.
		 */
		public String[] getCheckedItems(){
			List<String> list = new ArrayList<String>();
			for (int i = 0; i < tags.length; i++) {
				if (checkeds[i] == 1) {
					list.add(tags[i]);
				}
			}
			String[] ss = null;
			if (list.size() > 0)
				ss = new String[list.size()];
			else
				return null;
			for (int i = 0; i < list.size(); i++) {
				ss[i] = list.get(i);
			}
			return ss;
		}
		
		/**
		 * Flips the position between 0 and 1 and redraws, so getView swaps the overlay image.
		 */
		public void toggleItem(final int posotion){
			if (checkeds[posotion] == 1)
				checkeds[posotion] = 0;
			else
				checkeds[posotion] = 1;
			notifyDataSetChanged();
		}
		
	}
	
}
