/*
 * Shows leave messages and their comments as one flat list of LeaveMsgComment rows, bound through
 * ChatViewHolder. computeList rebuilds listLeaveMsgs from list. It has to run after any change to
 * list and before notifyDataSetChanged, which the constructor, updateList and addLeaveMsg all do.
 * getLmcIndex and getLeaveMsgItem walk list in the same message-then-comments order to map a flat
 * row position back to its message. The adapter is also the avatar long-click listener and
 * forwards the row position found in the avatar tag to the registered listener.
 */
package cn.lorvitor.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import cn.lorvitor.R;
import cn.lorvitor.app.Utils;
import cn.lorvitor.entity.LeaveMsg;

import java.util.ArrayList;
import java.util.List;

/**
 * 留言列表的Adapter，对外提供添加留言的接口
 * 
 */
public class LeaveMsgListAdapter extends BaseAdapter implements
		View.OnLongClickListener {

	final String tag = "LeaveMsgListAdapter";

	/**
	 * 留言列表
	 */
	private List<LeaveMsg> list;
	/**
	 * 直接显示在ListView中的list
	 */
	private List<LeaveMsg.LeaveMsgComment> listLeaveMsgs;

	public LeaveMsgListAdapter(List<LeaveMsg> l) {
		super();
		list = l;
		listLeaveMsgs = new ArrayList<LeaveMsg.LeaveMsgComment>();
		computeList();
	}

	private CommentListAdapter.OnUrHeadLongClickedListener listener;

	public void setOnUrHeadLongClickedListener(CommentListAdapter.OnUrHeadLongClickedListener l) {
		this.listener = l;
	}

	/**
	 * 重新计算显示列表并刷新
	 */
	public void updateList() {
		computeList();
		notifyDataSetChanged();
	}

	/**
	 * 添加一条获得的留言到主list中的第一个
	 * 
	 * @param lm
	 */
	public void addLeaveMsg(LeaveMsg lm) {
		if (list != null) {
			list.add(0, lm);
			computeList();
			notifyDataSetChanged();
		} else {
			list = new ArrayList<LeaveMsg>();
			list.add(lm);
			computeList();
			notifyDataSetChanged();
		}
	}

	/**
	 * 获得listLeaveMsgs
	 */
	private void computeList() {
		listLeaveMsgs.clear();
		if (list != null && !list.isEmpty()) {
			for (LeaveMsg lm : list) {
				// Each message's own row comes first, followed by its comments. For example,
				// message A with two comments and message B with none give the rows A, a1, a2, B
				// at positions 0 to 3.
				listLeaveMsgs.add(lm.convert());
				if (lm.hasComments()) {
					listLeaveMsgs.addAll(lm.comments);
				}
			}
		}
	}

	/**
	 * 指出点击的项在所属留言中的位置
	 * 
	 * @param position
	 * @return
	 */
	public int getLmcIndex(int position) {
		// Uses the same walk as computeList and needs list to be non-null. A comment row gets its
		// 1-based index within its message, and a message row gets the count of its comments. With
		// A (2 comments) and B (none), position 1 gives 1, position 2 gives 2, position 0 gives 2
		// and position 3 gives 0.
		int count = -1;
		int index = 0;
		for (LeaveMsg lm : list) {
			count++;
			if (count < position) {
				if (lm.hasComments()) {
					for (int i = 0; i < lm.comments.size(); i++) {
						count++;
						index++;
						if (count >= position)
							return index;
					}
					index = 0;
				}
			} else {
				if (lm.hasComments())
					index = lm.comments.size();
				break;
			}
		}
		return index;
	}

	/**
	 * 获取指定位置所属的留言
	 * 
	 * @param position
	 * @return
	 */
	public LeaveMsg getLeaveMsgItem(int position) {
		// With A (2 comments) and B (none), positions 0 to 2 give A and position 3 gives B. A
		// position past the last row falls out of the loop and returns null.
		int count = -1;
		LeaveMsg lm2 = null;
		for (LeaveMsg lm : list) {
			count++;
			lm2 = lm;
			if (count < position) {
				if (lm.hasComments()) {
					for (int i = 0; i < lm.comments.size(); i++) {
						count++;
						lm2 = lm;
						if (count >= position)
							return lm2;
					}
				}
			} else {
				return lm2;
			}
		}
		return null;
	}

	@Override
	public int getCount() {
		return (listLeaveMsgs == null) ? 0 : listLeaveMsgs.size();
	}

	@Override
	public Object getItem(int index) {
		return (listLeaveMsgs == null) ? null : listLeaveMsgs.get(index);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// 获取指定的留言元素
		LeaveMsg.LeaveMsgComment item = listLeaveMsgs.get(position);
		ChatViewHolder holder = null;
		View v = convertView;
		if (v == null || v.getTag() == null) {
			v = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.listitem_chart, null);
			// The avatar gets no click listener here. Long clicks reach this adapter because
			// setLeaveMsgComment attaches it on each bind.
			holder = new ChatViewHolder(v, null);
			v.setTag(holder);
		} else {
			holder = (ChatViewHolder) v.getTag();
		}
		try {
			holder.setLeaveMsgComment(item, position, this);
		} catch (Exception e) {
			Utils.log(tag, e.getMessage() + "");
		}
		return v;
	}

	@Override
	public boolean onLongClick(View v) {
		Object tag = v.getTag();
		if (tag != null && tag instanceof Integer) {
			int position = (Integer) tag;
			if (listener != null) {
				listener.onLongClick(v, position);
			}
		}
		return false;
	}
}
