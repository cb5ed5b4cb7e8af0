/*
 * Adapts a list of topics and polls to list rows. Each row carries an InteractionView holder in
 * its tag. In edit mode, editArr maps row positions to selected flags, and each bound row shows
 * its flag. beginEdit clears the selections, onItemClicked toggles them and endEdit leaves edit
 * mode. The getters read editArr and do not clear it.
 */
package cn.lorvitor.interaction.adapter;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import cn.lorvitor.R;
import cn.lorvitor.interaction.entity.Interaction;
import cn.lorvitor.interaction.entity.InteractionTopic;
import cn.lorvitor.interaction.entity.InteractionView;
import cn.lorvitor.interaction.entity.InteractionVotes;

import java.util.ArrayList;
import java.util.List;

public class InteractionListAdapter extends BaseAdapter {
	private List<? extends Interaction> list;
	private Context context;
	
	/**
	 * 1 while editing, 0 otherwise.
	 */
	private int editFlag=0;
	/**
	 * Once set to 1, new rows hide their user header.
	 */
	private int flag=0;
	
	/**
	 * Keys are positions. An entry set to false is kept, not removed.
	 */
	private SparseBooleanArray editArr;
	
	public InteractionListAdapter(Context context, List<? extends Interaction> list) {
		this.context = context;
		this.list = list;
		if (list==null) {
			this.list=new ArrayList<Interaction>();
		}
		editArr=new SparseBooleanArray();
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Interaction getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		InteractionView holder = null;
		// A view without a tag is inflated again instead of being reused.
		if (convertView == null || convertView.getTag()==null) {
			convertView = LayoutInflater.from(this.context).inflate(R.layout.listitem_interaction, null);
			holder = new InteractionView(this.context, convertView);
			// Applied only when a row is created. Rows made before setFlag keep their user header.
			if (flag==1) {
				holder.hideUser();
			}
			convertView.setTag(holder);
		} else {
			holder = (InteractionView) convertView.getTag();
		}
		
		Interaction i = getItem(position);
		// Type 1 is cast to a topic. Every other type is cast to a poll.
		if (i.getType() == 1) {
			holder.setTopic((InteractionTopic) i);
		} else {
			holder.setVote((InteractionVotes) i);
		}
		
		if (editFlag==1) {
			boolean selected = editArr.get(position,false);
			holder.setEditFlag(selected);
		}else {
			holder.setEditFlag(false);
		}
		return convertView;
	}
	
	public void setFlag() {
		flag=1;
	}
	/**
	 * Toggles the entry. The first click on a position stores true.
	 */
	public void onItemClicked(int position) {
		if (editArr.get(position, false)) {
			editArr.put(position, false);
		}else {
			editArr.put(position,true);
		}
		notifyDataSetChanged();
	}
	public boolean isEdit() {
		return editFlag==1;
	}
	public void beginEdit() {
		editFlag=1;
		editArr.clear();
		this.notifyDataSetChanged();
	}
	/**
	 * Returns the key of every entry, including those set back to false, in ascending order.
	 * editArr is not cleared, so the selection getters still work afterwards.
	 */
	public int[] endEdit(){
		editFlag=0;
		final int size=editArr.size();
		final int[] selectedArr=new int[size];
		for (int i = 0; i < size; i++) {
			int key = editArr.keyAt(i);
			selectedArr[i]=key;
		}
		this.notifyDataSetChanged();
		return selectedArr;
	}
	/**
	 * Only true entries are returned, looked up by position in the current list.
	 */
	public List<Interaction> getSelectedItems() {
		final int size=editArr.size();
		List<Interaction> list=new ArrayList<Interaction>();
		for (int i = 0; i < size; i++) {
			int key = editArr.keyAt(i);
			if (editArr.get(key, false)) {
				list.add(getItem(key));
			}
		}
		return list;
	}
	public int getSelectedCount() {
		final int size=editArr.size();
		int sc=0;
		for (int i = 0; i < size; i++) {
			int key = editArr.keyAt(i);
			if (editArr.get(key, false)) {
				sc+=1;
			}
		}
		return sc;
	}
	public void resetSelectedItems() {
		editArr.clear();
	}
	/**
	 * Stores false rather than removing the key.
	 */
	public void setUnSelect(int position) {
		editArr.put(position, false);
	}
}
