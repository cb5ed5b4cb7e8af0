/*
 * Lists videos related to the one the hosting VideoActivity is playing. A single request for page
 * 1 of 20 goes through HttpClient under this fragment's tag. The JSON "list" array is parsed with
 * the application's Gson, and entries with id 0 or an empty title are skipped. The results go into
 * a SuperAdapter, and row clicks are handled by the activity itself. Pull-to-refresh and load-more
 * end at once without fetching, so update() is the way to reload. Pending requests under the tag
 * are cancelled in update and onDestroy.
 */
package cn.lorvitor.fragment.video;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import cn.lorvitor.R;
import cn.lorvitor.activity.VideoActivity;
import cn.lorvitor.adapter.SuperAdapter;
import cn.lorvitor.app.DBApplication;
import cn.lorvitor.app.Utils;
import cn.lorvitor.entity.VideoItem;
import cn.lorvitor.https.ServiceUtils;
import cn.lorvitor.view.MineLayout;
import cn.lorvitor.view.StickyLayout;

import com.talbetra.callback.Http2UIObjectCallback;
import com.talbetra.request.HttpClient;
import com.talbetra.request.HttpParams;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.pulllistview.PullListView;

public class VideoFragment3 extends Fragment implements
		PullListView.IListViewListener, StickyLayout.OnGiveUpTouchEventListener {

	final String tag = "VideoFragment3";
	private View mLayout;
	private PullListView listview;
	private SuperAdapter adapter;
	private List<VideoItem> list = new ArrayList<VideoItem>();
	private TextView mEmpty;
	private VideoActivity mAc;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mAc = (VideoActivity) getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mLayout = inflater.inflate(R.layout.pulllistview, null);
		initView();
		return mLayout;
	}

	private void initView() {
		listview = (PullListView) findViewById(R.id.pullview);
		listview.setPullLoadEnable(true);
		listview.setPullRefreshEnable(true);
		listview.setListViewListener(this);
		listview.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// Row clicks go straight to the activity, which can map a position back through getItem.
		listview.setOnItemClickListener(mAc);
		listview.setAdapter(null);
		mEmpty = (TextView) findViewById(R.id.empty_view);
		mEmpty.setText(R.string.no_relatedvideos);
	}

	protected void getRelatedVideos() {
		int lastVideoId = mAc.getVideoId();
		// A video id of 0 or below sends no request and leaves the list and empty view unchanged.
		if (lastVideoId > 0) {
			HttpParams params = ServiceUtils.getRelatedVideos(lastVideoId, 1,
					20);
			HttpClient.getInstance().get(tag, params,
					new Http2UIObjectCallback<List<VideoItem>>() {

						@Override
						public List<VideoItem> onHttpSuccess(String data) {
							try {
								JSONArray arr = new JSONObject(data)
										.getJSONArray("list");
								// Returns null when the array is empty or when any step of parsing
								// throws.
								if (arr != null && arr.length() > 0) {
									List<VideoItem> list = new ArrayList<VideoItem>();
									for (int i = 0; i < arr.length(); i++) {
										JSONObject obj = arr.getJSONObject(i);
										VideoItem vi = DBApplication
												.getInstance()
												.gson()
												.fromJson(obj.toString(),
														VideoItem.class);
										// An entry with id 0 or an empty title is dropped, so a
										// page can hold fewer than 20 videos.
										if (vi.getId() == 0
												|| "".equals(vi.getTitle()))
											continue;
										list.add(vi);
									}
									return list;
								}
							} catch (Exception e) {
								Utils.log(tag, "" + e);
							}
							return null;
						}

						@Override
						public void onSuccess(List<VideoItem> data) {
							mEmpty.setVisibility(View.GONE);
							// The parsed videos are appended to the field list; the local list
							// above shadows it only inside onHttpSuccess.
							list.addAll(data);
							setAdapter();
						}

						@Override
						public void onEmpty() {
							if (mEmpty != null)
								mEmpty.setVisibility(View.VISIBLE);
						}

						@Override
						public void onFailure(int errorCode, String errorInfo) {
							if (mEmpty != null)
								mEmpty.setVisibility(View.VISIBLE);
						}
					});
		}
	}

	private View findViewById(int id) {
		return mLayout.findViewById(id);
	}

	/**
	 * Clears the shown videos and drops a request still pending for the video shown before, then
	 * fetches again for the activity's current video id.
	 */
	public void update() {
		if (listview != null)
			listview.setAdapter(null);
		if (list != null)
			list.clear();
		// Cancelling by tag drops a pending response for the old video, so it is not appended
		// after the list was cleared.
		HttpClient.getInstance().cancel(tag);
		getRelatedVideos();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (!list.isEmpty()) {
			setAdapter();
		} else
			getRelatedVideos();
	}

	private void setAdapter() {
		// A new adapter is built over the same list each time, and it also receives the list's
		// scroll events.
		adapter = new SuperAdapter(list, 0);

		listview.setAdapter(adapter);
		listview.setOnScrollListener(adapter);
		listview.stopRefresh();
		if (adapter.getCount() == 0) {
			mEmpty.setVisibility(View.VISIBLE);
		} else {
			mEmpty.setVisibility(View.GONE);
			// A multiple of 20 leaves load-more open: 20 videos give false, while 13 give true.
			// onLoadMore still ends at once either way.
			if (adapter.getCount() % 20 == 0)
				listview.stopLoadMore(false);
			else
				listview.stopLoadMore(true);
		}
	}

	@Override
	public void onRefresh() {
		listview.stopRefresh();
	}

	@Override
	public void onLoadMore() {
		// Related videos come from a single request, so load-more ends at once and is marked as
		// finished.
		listview.stopLoadMore(true);
	}
	
	public VideoItem getItem(int pos) {
		// Out-of-range positions, negative ones included, give null instead of throwing.
		return (pos < 0 || pos >= list.size()) ? null : list.get(pos);
	}

	@Override
	public boolean giveUpTouchEvent(MotionEvent event, int dy) {
		// Same rule as the comments tab: the touch is given up only while the layout is collapsed
		// and the list sits fully at its top.
		if (mAc.getStatus() == MineLayout.STATUS_COLLAPSED) {
			if (listview != null
					&& listview.getFirstVisiblePosition() == 0
					&& listview.getFirstVisiblePosition() == 0) {
				View v = listview.getChildAt(0);
				if (v != null && v.getTop() == 0)
					return true;
			}
		}
		return false;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Drops any request still pending under this fragment's tag, so its callbacks do not run
		// after the fragment is destroyed.
		HttpClient.getInstance().cancel(tag);
	}

}
