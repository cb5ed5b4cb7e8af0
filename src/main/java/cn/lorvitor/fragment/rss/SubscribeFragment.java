package cn.lorvitor.fragment.rss;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.lorvitor.R;
import cn.lorvitor.fragment.FeedListFragment;

/**
 * Tab that hosts a FeedListFragment inside R.id.fragment_detail.
 */
public class SubscribeFragment extends Fragment implements View.OnClickListener {

	private View mRoot;
	private FeedListFragment fmFeed;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mRoot = inflater.inflate(R.layout.fm_tab_subscribe, null);
		initView();
		return mRoot;
	}
	
	private void initView() {
		// Added through the child manager, so the feed list lives and dies with this fragment; a
		// new view of this tab gets back the feed list the manager kept, not a second one.
		fmFeed = (FeedListFragment) getChildFragmentManager().findFragmentById(R.id.fragment_detail);
		if (fmFeed == null) {
			fmFeed = new FeedListFragment();
			getChildFragmentManager().beginTransaction().add(R.id.fragment_detail, fmFeed).commit();
		}
		findViewById(R.id.title_menubtn).setOnClickListener(this);
	}
	
	/**
	 * Valid only after onCreateView has set mRoot.
	 */
	private View findViewById(int id) {
		return mRoot.findViewById(id);
	}
	
	@Override
	public void onClick(View v) {
		// The title's search button is handled by MainActivity, as the other tabs' title buttons.
		((View.OnClickListener) getActivity()).onClick(v);
	}
}
