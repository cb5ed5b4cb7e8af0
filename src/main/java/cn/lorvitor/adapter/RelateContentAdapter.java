/*
 * Lists VideoItems as cards and remembers, by position, which of them are marked related. Every
 * card gets one shared click listener, which reads the position from the clicked view's tag and
 * the flag from the tag keyed by that view's id, then stores both in the SparseBooleanArray.
 * getRelatedVideos then collects the flagged items, so the flags follow list order, not item
 * identity.
 */
package cn.lorvitor.adapter;

import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import cn.lorvitor.R;
import cn.lorvitor.entity.VideoItem;
import cn.lorvitor.view.CardRelatedContent;

import java.util.ArrayList;
import java.util.List;

public class RelateContentAdapter extends BaseAdapter {
	private List<VideoItem> list;
	private SparseBooleanArray arr;
	private OnClickListener listener;

	public RelateContentAdapter(List<VideoItem> list) {
		this.list = list;
		// A null list becomes an empty one, so later methods can call size and get without null
		// checks.
		if (list == null)
			this.list = new ArrayList<VideoItem>();
		this.arr = new SparseBooleanArray();

		listener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				Integer position = (Integer) v.getTag();
				Boolean isRelated = (Boolean) v.getTag(v.getId());
				RelateContentAdapter.this.arr.put(position, isRelated);
			}
		};
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public VideoItem getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		CardRelatedContent card;
		if (v == null || v.getTag() == null) {
			v = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.card_relate_content, null);
			card = new CardRelatedContent(v, listener);
			v.setTag(card);
		} else {
			card = (CardRelatedContent) v.getTag();
		}

		VideoItem videoItem = list.get(position);
		// Positions that were never marked read as not related.
		boolean isRelated = arr.get(position, false);
		card.set(videoItem, position, isRelated);

		return v;
	}

	public List<VideoItem> getRelatedVideos() {
		List<VideoItem> result = new ArrayList<VideoItem>();
		for (int i = 0; i < list.size(); i++) {
			boolean isRelated = arr.get(i, false);
			if (isRelated)
				result.add(list.get(i));
		}
		return result;
	}

	/**
	 * start is inclusive and end exclusive; (0, 3) marks positions 0, 1 and 2.
	 */
	public void setAllRelated(int start, int end) {
		for (int i = start; i < end; i++) {
			arr.put(i, true);
		}
		notifyDataSetChanged();
	}

	public void setOriginalList(List<VideoItem> relatedVideos) {
		// Null or empty input leaves the existing flags unchanged; contains matches items through
		// VideoItem.equals.
		if(relatedVideos == null || relatedVideos.size() == 0) return;
		int i = 0;
		for (VideoItem item : list) {
			if(relatedVideos.contains(item)){
				arr.put(i, true);
			}
			i++;
		}
		notifyDataSetChanged();
	}
	
	
}
