/*
 * Shows a pull-to-refresh list of subscribed picture-text posts for the current user, fetched from
 * the server in pages of 20 through Volley GsonRequests. Page 1, on first show or on refresh,
 * replaces the list and builds a new adapter. Later pages are appended to the same PicTextList,
 * and the adapter is notified. The list treats itself as complete once its total size is not a
 * multiple of 20, and then locks the list view. Tapping an item opens the post's detail activity.
 */
package cn.lorvitor.fragment.rss;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import cn.lorvitor.R;
import cn.lorvitor.adapter.PicTextListAdapter;
import cn.lorvitor.app.DBApplication;
import cn.lorvitor.app.User;
import cn.lorvitor.app.Utils;
import cn.lorvitor.entity.PicText;
import cn.lorvitor.entity.PicTextList;
import cn.lorvitor.https.UrlUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.GsonRequest;
import com.view.xlistview.XListView;

public class SubscribePicTextFragment extends Fragment implements XListView.IXListViewListener, AdapterView.OnItemClickListener{
	private PicTextListAdapter adapter;
	private XListView listview;
	private PicTextList list;
	
	protected final String tag = "SubscribePicTextFragment";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		listview = (XListView) inflater.inflate(R.layout.xlistview, null);
		listview.setPullLoadEnable(true);
		listview.setPullRefreshEnable(true);
		listview.setXListViewListener(this);
		listview.setOnItemClickListener(this);
		return listview;
	}

	@Override
	public void onResume() {
		super.onResume();
		// With no data, page 1 is fetched; if data exists but a recreated list view has no
		// adapter, the kept adapter is attached again, or a new one is built.
		if (list == null || list.isEmpty())
			getPicTextList(1, 20);
		else if (listview.getAdapter() == null) {
			if (adapter != null) {
				listview.setAdapter(adapter);
				listview.setOnScrollListener(adapter);
			} else {
				setAdapter();
			}
		}
	}
	
	private void getPicTextList(final int pageNum, int pageSize) {
		User ur = User.getUser();
		// Use a fallback user id when none is set
		int id = ur.userid == 0 ? 16420 : ur.userid;
		String url = UrlUtils.getFeedPicTextList(id, pageNum, pageSize);
		GsonRequest<PicTextList> req = new GsonRequest<PicTextList>(
				url,
				PicTextList.class,
				new Response.Listener<PicTextList>() {
					@Override
					public void onResponse(
							PicTextList response) {
						// A page-1 response replaces the whole list, so a refresh drops the items
						// loaded earlier.
						if (list == null || pageNum == 1) {
							list = response;
							setAdapter();

						} else {
							list.add(response);
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
						listview.stopRefresh();
						// With items present, true is passed only when the total is not a multiple
						// of 20; 45 items give 45%20 = 5, so true, while 40 items give false.
						if (list.getTvoList().size() == 0) {
							listview.lockState();
							listview.stopLoadMore(true);
						} else
							listview.stopLoadMore(list.getTvoList()
									.size() % 20 == 0 ? false : true);
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Utils.log(tag, "onErrorResponse:" + error);
						listview.stopRefresh();
						// On failure, both loading indicators are stopped, and later pages can
						// still be requested.
						listview.stopLoadMore(false);
					}
				});
		// The request goes on the application-wide Volley queue, and its callbacks use this
		// fragment's list view.
		DBApplication.getInstance().getRequestQueue().add(req);
	}

	private void setAdapter() {
		// The adapter also serves as the list view's scroll listener.
		adapter = new PicTextListAdapter(list, getActivity());
		listview.setAdapter(adapter);
		listview.setOnScrollListener(adapter);
		// Restoring a short final page right away stops and locks loading, so no request is made
		// for a page that cannot exist.
		if (!list.isEmpty()) {
			int size = list.getTvoList().size();
			if (size % 20 != 0) {
				listview.stopLoadMore(true);
				listview.lockState();
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Position 0 is the list header
		PicText pt = list.getTvoList().get(position-1);
		if (pt != null) {
			PicText.startDetailActivity(getActivity(), pt);
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onRefresh() {
		getPicTextList(1, 20);
	}

	@Override
	public void onLoadMore() {
		// The next page number comes from the count; 40 items give page 40/20+1 = 3, and a count
		// that is not a multiple of 20 means no more pages, so loading is locked instead.
		if (adapter != null && adapter.getCount() % 20 == 0) {
			getPicTextList((adapter.getCount() / 20 + 1), 20);
		} else {
			listview.stopLoadMore(true);
			listview.lockState();
		}
	}
}
