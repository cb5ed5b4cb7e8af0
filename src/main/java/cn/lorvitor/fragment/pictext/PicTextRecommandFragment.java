/*
 * Lists PicText entries related to the one passed in the "PicText" argument, found by searching
 * with that entry's tag; one page of 20 is shown, and pull refresh and load-more are off. onResume
 * starts the HttpClient request, tagged with tag, when nothing is cached. Otherwise it rebuilds
 * the adapter from the cached list. onHttpSuccess parses the body into PicTextList, and onSuccess,
 * onEmpty and onFailure either show the adapter or the empty text. onDestroy cancels requests
 * under the same tag.
 */
package cn.lorvitor.fragment.pictext;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.lorvitor.R;
import cn.lorvitor.activity.PicTextDetailActivity;
import cn.lorvitor.adapter.PicTextListAdapter;
import cn.lorvitor.app.DBApplication;
import cn.lorvitor.app.Utils;
import cn.lorvitor.entity.PicText;
import cn.lorvitor.entity.PicTextList;
import cn.lorvitor.https.UrlUtils;
import cn.lorvitor.view.MineLayout;
import cn.lorvitor.view.StickyLayout;

import com.talbetra.callback.Http2UIObjectCallback;
import com.talbetra.request.HttpClient;
import com.talbetra.request.HttpParams;

import org.pulllistview.PullListView;

public class PicTextRecommandFragment extends Fragment implements StickyLayout.OnGiveUpTouchEventListener,
		AdapterView.OnItemClickListener {
	private final String tag = "PicTextRecommandFragment";
	private PullListView listView;
	private PicTextListAdapter adapter;
	private PicTextList list;
	private PicText pt;
	private View mRoot;
	private TextView mEmpty;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The argument is required: getRecommandList reads pt.getTag() without a null check on pt.
		pt = (PicText) getArguments().getSerializable("PicText");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mRoot = inflater.inflate(R.layout.pulllistview, null);
		mEmpty = (TextView) findViewById(R.id.empty_view);
		listView = (PullListView) findViewById(R.id.pullview);
		// The cast needs the list's parent in this layout to be a FrameLayout; Utils.DIVER insets
		// it equally on both sides.
		FrameLayout.LayoutParams lps = (FrameLayout.LayoutParams) listView.getLayoutParams();
		lps.leftMargin = Utils.DIVER;
		lps.rightMargin = Utils.DIVER;
		listView.setPullLoadEnable(false);
		listView.setPullRefreshEnable(false);
		listView.setAdapter(null);
		listView.setOnItemClickListener(this);
		return mRoot;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (list == null || list.isEmpty()) {
			getRecommandList(1, 20);
		} else {
			setAdapter();
		}
	}

	private void getRecommandList(final int pageNum, final int pageSize) {
		String words = pt.getTag();
		// Without a tag there is nothing to search for, so the empty text is shown and no request
		// is made.
		if(words == null) {
			showEmptyView(true);
		} else {
			HttpParams params = UrlUtils.searchPicText2(words, pageNum, pageSize);
			HttpClient.getInstance().get(tag, params, new Http2UIObjectCallback<PicTextList>() {

				@Override
				public PicTextList onHttpSuccess(String data) {
					PicTextList list = null;
					// A parse failure leaves list null, which onSuccess treats the same as an
					// empty result.
					try {
						list = DBApplication.getInstance().gson().fromJson(data, PicTextList.class);
					} catch (Exception e) {

					}
					return list;
				}

				@Override
				public void onSuccess(PicTextList data) {
					// Stored in the field so onResume and onItemClick can reuse the result.
					list = data;
					if (list == null || list.isEmpty()) {
						showEmptyView(true);
					} else {
						setAdapter();
					}
				}

				@Override
				public void onEmpty() {
					showEmptyView(true);
				}

				@Override
				public void onFailure(int errorCode, String errorInfo) {
					showEmptyView(true);
				}
			});
		}
	}

	private void setAdapter() {
		// A new adapter is created for each call over the current list.
		adapter = new PicTextListAdapter(list, getActivity());
		listView.setAdapter(adapter);
		showEmptyView(false);
	}

	@Override
	public boolean giveUpTouchEvent(MotionEvent event, int dy) {
		if (getActivity() instanceof PicTextDetailActivity) {
			PicTextDetailActivity aty = (PicTextDetailActivity) getActivity();
			// Gives the touch to the outer layout only when the host layout is collapsed and the
			// list's first row sits at the very top.
			if (aty.getLayout().getStatus() == MineLayout.STATUS_COLLAPSED && listView != null && listView.getFirstVisiblePosition() == 0) {
				if (listView.getFirstVisiblePosition() == 0) {
					View v = listView.getChildAt(0);
					if (v != null && v.getTop() == 0)
						return true;
				}
			}
		}
		return false;
	}

	View findViewById(int id) {
		return mRoot.findViewById(id);
	}

	private void showEmptyView(boolean show) {
		if (show) {
			mEmpty.setVisibility(View.VISIBLE);
			mEmpty.setText(R.string._related_pt_empty);
		} else {
			mEmpty.setVisibility(View.GONE);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (list == null || list.isEmpty()) {
			return;
		}
		// Position 0 is the header, so list position 1 maps to getTvoList index 0.
		PicText pt = list.getTvoList().get(position - 1);
		if (pt != null) {
			PicText.startDetailActivity(getActivity(), pt);
		}
	}

	boolean isDestoryed = false;

	@Override
	public void onDestroy() {
		super.onDestroy();
		isDestoryed = true;
		// Uses the same tag passed to get, so HttpClient is asked to cancel this fragment's
		// pending searches.
		HttpClient.getInstance().cancel(tag);
	}
}
