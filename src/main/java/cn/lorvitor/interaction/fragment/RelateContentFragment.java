package cn.lorvitor.interaction.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.lorvitor.R;
import cn.lorvitor.adapter.RelateContentAdapter;
import cn.lorvitor.entity.VideoItem;

import com.talbetra.easyloading.FragmentV4Tool;
import com.talbetra.easyloading.LoadingSupportFragment;

import java.util.List;

import org.pulllistview.PullListView;

public class RelateContentFragment extends LoadingSupportFragment {

	private PullListView listview;
	private RelateContentAdapter adapter;

	@Override
	protected int contentViewLayoutId() {
		return R.layout.pulllistview;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		listview = (PullListView) view.findViewById(R.id.pullview);
		listview.setPullLoadEnable(false);
		listview.setPullRefreshEnable(false);
		// A view made again (the old one destroyed) gets the adapter it had, with its picks.
		listview.setAdapter(adapter);
	}

	private List<VideoItem> list;

	/**
	 * An adapter is built only once the view exists; before that the list is kept and onResume
	 * builds it.
	 */
	public void setDataList(List<VideoItem> list) {
		this.list = list;
		if (listview != null) {
			adapter = new RelateContentAdapter(this.list);
			listview.setAdapter(adapter);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		if (adapter == null && list != null) {
			adapter = new RelateContentAdapter(list);
			listview.setAdapter(adapter);
			// A list given before the view existed is the one the picker opened with: those
			// videos are related already.
			adapter.setAllRelated(0, list.size());
		}
	}

	public void setEmpty() {
		TextView view = (TextView) FragmentV4Tool.showEmpty(this, R.layout.panel_emptyview);
		view.setText(R.string._search_mycontent_empty);
	}

	public List<VideoItem> getRelatedVideos() {
		// Null until an adapter has been built.
		return adapter != null ? adapter.getRelatedVideos() : null;
	}

	/**
	 * Items already present by equals are skipped. The range from the old size to the new size is
	 * marked related: 5 held plus 3 new gives 5 to 8. With no earlier list, the range starts at 0.
	 */
	public void appendList(List<VideoItem> list) {
		int start = 0;
		if (null == this.list)
			setDataList(list);
		else {
			start = this.list.size();
			for (VideoItem item : list) {
				if (!this.list.contains(item))
					this.list.add(item);
			}
		}
		// Without a view there is no adapter yet; onResume builds it and marks the whole list.
		if (adapter != null) {
			adapter.setAllRelated(start, this.list.size());
			adapter.notifyDataSetChanged();
		}
	}

	public void setOriginalList(List<VideoItem> relatedVideos) {
		if (adapter != null) {
			adapter.setOriginalList(relatedVideos);
		}
	}

}
