/*
 * Shows a pull-to-refresh list of feed items in one of three modes chosen from the fragment
 * arguments: the main feed, the signed-in user's own posts, or another user's posts. onResume
 * decides whether to reload by comparing the user captured at the last resume with the current
 * one. getFeedList then requests a page, and its callback either rebuilds the adapter (page one)
 * or appends to the shared list. Collect changes arrive through CollectEntity listener callbacks
 * and are posted to a Handler, which updates the collected flag of matching rows.
 */
package cn.lorvitor.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.lorvitor.R;
import cn.lorvitor.activity.ProfileActivity;
import cn.lorvitor.activity.VideoActivity;
import cn.lorvitor.app.Config;
import cn.lorvitor.app.DBApplication;
import cn.lorvitor.app.User;
import cn.lorvitor.app.Utils;
import cn.lorvitor.entity.CollectEntity;
import cn.lorvitor.entity.FeedListItem;
import cn.lorvitor.entity.PicText;
import cn.lorvitor.helper.FeedListHolder;
import cn.lorvitor.https.UrlUtils;
import cn.lorvitor.view.ProfileLayout;
import cn.lorvitor.view.StickyLayout;

import com.talbetra.callback.Http2UIObjectCallback;
import com.talbetra.easyloading.FragmentV4Tool;
import com.talbetra.easyloading.LoadingSupportFragment;
import com.talbetra.request.HttpClient;
import com.talbetra.request.HttpParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.pulllistview.PullListView;

public class FeedListFragment extends LoadingSupportFragment implements AbsListView.OnScrollListener,
		AdapterView.OnItemClickListener, PullListView.IListViewListener,StickyLayout.OnGiveUpTouchEventListener,CollectEntity.onCollectedChangedListener {
	private PullListView listivew;
	String tag = FeedListFragment.class.getSimpleName();
	/**
	 * Backing rows; this same instance is handed to PlayListAdapter, so it is changed in place
	 * with clear and addAll and the adapter sees appends after notifyDataSetChanged.
	 */
	private List<FeedListItem> list;
	private PlayListAdapter adapter;
	private boolean isBusy = false;
	private Activity aty;
	private View mRoot;
	/**
	 * Set once in onCreate: true when there are no arguments; otherwise false, and isMineContent
	 * is set when the userid argument is -1.
	 */
	boolean isFeedList = true;
	// 是否为我的投稿
	boolean isMineContent = false;
	/**
	 * Profile owner for another user's list; forced to 0 in own-content mode, where getUserId
	 * reads the signed-in user instead.
	 */
	private int userId;
	private String userName;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		aty = getActivity();
		// Example: arguments with userid 42 and a username select another user's list, while
		// userid -1 selects own posts and leaves userName null.
		if (getArguments() != null) {
			userId = getArguments().getInt("userid");
			isFeedList = false;
			if (userId == -1) {
				isMineContent = true;
				userId = 0;
			} else {
				userName = getArguments().getString("username");
			}

		} else {
			isFeedList = true;
		}

		// Snapshot of the user; onResume compares it with the current user to detect a login or a
		// logout.
		ur = User.getUser();
		if (list == null)
			list = new ArrayList<FeedListItem>();
		handler = new Handler();
		// Registration is undone in onDestroy.
		CollectEntity.addListener(this);
		ctdList=CollectEntity.queryAll();
	}

	@Override
	protected int contentViewLayoutId() {
		return R.layout.pulllistview;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		isBusy = false;
		mRoot = view;
		initView();
	}

	private void initView() {
		listivew = (PullListView) findViewById(R.id.pullview);
		listivew.setPullLoadEnable(true);
		listivew.setPullRefreshEnable(true);

		listivew.setOnItemClickListener(this);
		listivew.setOnScrollListener(this);
		listivew.setListViewListener(this);
		listivew.setAdapter(null);

		// The cast requires the list's parent in R.layout.pulllistview to be a FrameLayout; both
		// sides get the same Utils.DIVER margin.
		FrameLayout.LayoutParams lps = (FrameLayout.LayoutParams) listivew.getLayoutParams();
		lps.leftMargin = Utils.DIVER;
		lps.rightMargin = Utils.DIVER;
		listivew.setLayoutParams(lps);
		listivew.enableGravity();
	}

	protected View findViewById(int id) {
		return mRoot.findViewById(id);
	}

	private User ur;

	@Override
	public void onResume() {
		super.onResume();
		
		// A switch from logged out to logged in, or back, forces page one to reload; on logout the
		// cached collect list is emptied first.
		User tmpur = User.getUser();
		boolean updateList=false;
		if (tmpur.userid != 0 && ur.userid == 0) {
			updateList=true;
		} else if (tmpur.userid == 0 && ur.userid != 0 ) {
			ctdList.clear();
			updateList=true;
		}
		ur = tmpur;
		if(ur.userid != 0) {
			ctdList=CollectEntity.queryAll();
		}
		// Without a login there is no own content: refresh is disabled, the adapter and rows
		// are dropped and the login hint is shown.
		if(isMineContent && ur.userid==0){
			listivew.setPullRefreshEnable(false);
			if (list.size() > 0) {
				listivew.setAdapter(null);
				adapter=null;
				list.clear();
			}
			showEmptyView(true);
		}else{
			listivew.setPullRefreshEnable(true);
			showEmptyView(false);
			// With no user change, data is fetched only when the list view reports no data: kept
			// rows are rebound to the existing or a new adapter, and an empty list triggers a
			// page-one load.
			if(updateList){
				getFeedList(1, 20);
			}else if (listivew.isDataEmpty()) {
				if (list.size() > 0) {
					if(adapter!=null){
						listivew.setAdapter(adapter);
					}else{
						setAdapter();
					}
				} else {
					getFeedList(1, 20);
				}
			}
		}
	}

	/**
	 * noLogin only matters in own-content mode. With rows present the panel is dismissed;
	 * otherwise the empty-panel text depends on the mode, and for another user's list the name
	 * falls back to ProfileActivity when no username argument was given.
	 */
	private void showEmptyView(boolean noLogin) {
		if (adapter != null && adapter.getCount() > 0) {
			FragmentV4Tool.dismiss(this);
			listivew.setVisibility(View.VISIBLE);
		} else {
			String str;
			if (isMineContent) {
				if (noLogin) {
					str = getString(R.string.content_no_login);
				} else {
					str = getString(R.string.content_empty);
				}
			} else if (!isFeedList) {
				if(userName==null && getActivity() instanceof ProfileActivity) {
					userName=((ProfileActivity)getActivity()).getUserName();
				}
				str = getString(R.string.content_empty_ur,userName);
			} else {
				str = getString(R.string.content_empty_feed);
			}
			TextView textView = (TextView)FragmentV4Tool.showEmpty(this, R.layout.panel_emptyview);
			textView.setText(str);
		}
	}

	/**
	 * Needs a live activity: once onDestroy clears aty, this call builds nothing.
	 */
	private void setAdapter() {
		if (aty != null) {
			FragmentV4Tool.dismiss(this);
			adapter = new PlayListAdapter(aty, list, isMineContent);
			listivew.setAdapter(adapter);
			updateListViewState();
		}
	}

	/**
	 * Later pages come in tens, so a positive multiple of ten passes false to stopLoadMore; counts
	 * such as 0, 25 or 33 pass true, the same value onEmpty uses.
	 */
	private void updateListViewState() {
		listivew.stopRefresh();
		int count = adapter.getCount();
		if (count > 0 && count % 10 == 0) {
			listivew.stopLoadMore(false);
		} else {
			listivew.stopLoadMore(true);
		}
	}

	/**
	 * Example: in feed mode with no signed-in user (userid 0), the request uses
	 * Config.Default_UrId; own-content mode sends the signed-in id, and onResume does not load
	 * while that id is 0.
	 */
	private int getUserId() {
		int userid;
		if (isFeedList) {
			userid = ur.userid;
			if(userid == 0){
				// not logged in: fall back to a fixed default account
				userid = Config.Default_UrId;
			}
		} else if (isMineContent) {
			userid = ur.userid;
		} else {
			userid = userId;
		}
		return userid;
	}

	/**
	 * Page one is requested with 20 rows and later pages with 10 (see onLoadMore). Each callback
	 * dismisses the loading panel, and the tag lets onDestroy cancel the request.
	 */
	private void getFeedList(final int pageNum, int pageSize) {

		FragmentV4Tool.showLoading(this, R.layout.loading_view);
		HttpParams params;
		if (isFeedList) {
			params = UrlUtils.getFeedList(getUserId(), pageNum, pageSize);
		} else {
			params = UrlUtils.getOneContent(getUserId(), pageNum, pageSize);
		}
		HttpClient.getInstance().get(tag, params, new Http2UIObjectCallback<List<FeedListItem>>() {
			@Override
			public void onSuccess(List<FeedListItem> data) {
				FragmentV4Tool.dismiss(FeedListFragment.this);
				// Page one replaces the rows and builds a fresh adapter, whose constructor runs
				// computeList. Later pages append, so the existing adapter recomputes collected
				// flags for the new rows before notifying.
				if (pageNum == 1) {
					listivew.setAdapter(null);
					list.clear();
					list.addAll(data);
					setAdapter();
				} else {
					list.addAll(data);
					adapter.computeList();
					adapter.notifyDataSetChanged();
					updateListViewState();
				}
			}

			@Override
			public List<FeedListItem> onHttpSuccess(String data) {
				return FeedListItem.parse(data);
			}

			@Override
			public void onFailure(int errorCode, String errorInfo) {
				FragmentV4Tool.dismiss(FeedListFragment.this);
				listivew.stopRefresh();
				listivew.stopLoadMore(false);
				// Only a failed first page shows the empty panel; a failed later page keeps the
				// rows already shown.
				if (pageNum == 1) {
					showEmptyView(false);
				}
			}

			@Override
			public void onEmpty() {
				FragmentV4Tool.dismiss(FeedListFragment.this);
				listivew.stopRefresh();
				listivew.stopLoadMore(true);
				if (pageNum == 1) {
					showEmptyView(false);
				}
			}
		});
	}

	@Override
	public void onRefresh() {
		// Refresh rereads the collected entities and always restarts at page one with 20 rows.
		ctdList=CollectEntity.queryAll();
		getFeedList(1, 20);
	}

	@Override
	public void onLoadMore() {
		// Without an adapter nothing is requested and the footer is left as it is.
		if (adapter != null) {
			int count = adapter.getCount();
			// Example: with 20 rows the request is page 20/10+1 = 3 with size 10; 25 rows means a
			// short page already came back, so loading stops.
			if (count % 10 == 0) {
				getFeedList(count / 10 + 1, 10);
			} else {
				listivew.stopLoadMore(true);
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Position 0 is ignored and position 1 maps to list index 0; the bounds check drops any
		// position past the rows.
		int i = position - 1;
		if (i >= 0 && i < list.size()) {
			FeedListItem fi = list.get(i);
			if (fi.isVideo()) {
				VideoActivity.startWithFeedListItem(aty, fi, 0);
			} else {
				goPicTextDetailActivity(fi, false);
			}
		}
	}

	/**
	 * The post's date is copied from the feed item onto its PicText before the details open;
	 * onItemClick always passes comment as false.
	 */
	private void goPicTextDetailActivity(FeedListItem fi, boolean comment) {
		if (aty != null) {
			PicText pt = fi.pictext;
			pt.setCreatedate(fi.addTime);
			PicText.startDetailActivity(getActivity(), pt, comment);
		}
	}

	@Override
	public void onScroll(AbsListView view, int first, int visi, int total) {
	}

	/**
	 * Every scroll-state change is passed to the adapter, whose setIsBusy calls
	 * notifyDataSetChanged so visible rows are bound again with the new flag.
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState == SCROLL_STATE_IDLE) {
			isBusy = false;
			if (adapter != null)
				adapter.setIsBusy(isBusy);
		} else {
			isBusy = true;
			if (adapter != null)
				adapter.setIsBusy(isBusy);
		}
	}

	/**
	 * Each row is bound through a FeedListHolder, and mForwardMap is one map shared by every
	 * holder this adapter creates.
	 */
	public static class PlayListAdapter extends BaseAdapter {
		private List<FeedListItem> list;
		private Activity activity;
		private boolean isBusy;
		private boolean isMineContent;
		private Map<Integer, Long> mForwardMap;

		public PlayListAdapter(Activity activity, List<FeedListItem> list, boolean isMineContent) {
			super();
			this.activity = activity;
			this.list = list;
			if (this.list == null) {
				this.list = new ArrayList<>();
			}

			this.isMineContent = isMineContent;
			mForwardMap = new HashMap<>();

			computeList();
		}

		/**
		 * Only sets the flag to true for ids found in CollectEntity.queryAllIds(); clearing it is
		 * left to onCollectDeleted.
		 */
		public void computeList() {
			if (list == null || list.isEmpty()) {
				return;
			}

			List<Integer> ids = CollectEntity.queryAllIds();
			for (FeedListItem item:list) {
				if (ids.contains(item.getElementId()) ) {
					item.setCollected(true);
				}
			}
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public FeedListItem getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			FeedListItem item = list.get(position);
			View v = convertView;
			FeedListHolder holder;
			// A recycled view without a tag also gets a new holder; own-content mode is applied
			// only when a holder is created.
			if (v == null || v.getTag() == null) {
				v = LayoutInflater.from(activity).inflate(R.layout.listitem_mine_content, null);
				holder = new FeedListHolder(activity, v, mForwardMap);
				v.setTag(holder);
				if (isMineContent) {
					holder.setIsMineContent();
				}
			} else {
				holder = (FeedListHolder)v.getTag();
			}

			holder.setFeedListItem(item, isBusy);

			return v;
		}

		public void setIsBusy(boolean isBusy) {
			this.isBusy = isBusy;
			notifyDataSetChanged();
		}
	}

	/**
	 * Cancels pending requests by tag and unregisters the collect listener. Clearing aty and
	 * handler afterwards makes setAdapter and later collect callbacks do nothing.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		HttpClient.getInstance().cancel(tag);
		CollectEntity.removeListener(this);
		DBApplication.watch(this);
		ctdList.clear();
		aty = null;
		handler=null;
	}

	/**
	 * Created in onCreate on the main thread, so collect callbacks post their list updates there.
	 */
	private Handler handler;
	private List<CollectEntity> ctdList;

	/**
	 * Marks each row with the same element id as collected and notifies the adapter for every
	 * match.
	 */
	@Override
	public void onCollectAdded(final CollectEntity entity) {
		if (list!=null && handler !=null) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					for (FeedListItem fli:list) {
						if(entity.getDataId()==fli.getElementId()) {
							fli.setCollected(true);
							if (adapter!=null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
				}
			});
		}

	}

	/**
	 * Mirror of onCollectAdded that clears the flag, so collected state can be switched off as
	 * well as on.
	 */
	@Override
	public void onCollectDeleted(final CollectEntity entity) {
		if (list!=null && handler !=null) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					for (FeedListItem fli:list) {
						if(entity.getDataId()==fli.getElementId()) {
							fli.setCollected(false);
							if (adapter!=null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
				}
			});
		}
	}

	@Override
	public boolean giveUpTouchEvent(MotionEvent event, int dy) {
		// Gives up the touch only inside ProfileActivity, when its layout is collapsed and the list
		// shows its first row.
		if (getActivity() instanceof ProfileActivity) {
			ProfileActivity aty = (ProfileActivity)getActivity();
			return aty.getLayout().getStatus() == ProfileLayout.STATUS_COLLAPSED && listivew.getFirstVisiblePosition() == 0;
		}

		// Outside ProfileActivity the list never gives up the touch.
		return false;
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}
}
