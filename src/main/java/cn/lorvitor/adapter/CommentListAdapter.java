/*
 * Lists SuperCommentItem rows through ChatViewHolder, and inflates listitem_chart only when it is
 * given no reusable row with a holder tag. The holder passes the constructor's click listener to
 * the avatar, and the adapter itself handles the avatar's long clicks. ChatViewHolder stores the
 * row position in the avatar tag, so onLongClick can read it back and forward the view and the
 * position to the registered OnUrHeadLongClickedListener. addAComment puts a new comment at the
 * top and refreshes the list.
 */
package cn.lorvitor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import cn.lorvitor.R;
import cn.lorvitor.app.Utils;
import cn.lorvitor.entity.SuperCommentItem;

import java.util.List;

/**
 * 评论Adapter
 * 
 */
public class CommentListAdapter<T extends SuperCommentItem> extends
		BaseAdapter implements View.OnLongClickListener {

	final String tag = "CommentListAdapter";
	/**
	 * 评论列表
	 */
	private List<T> list;
	/**
	 * 评论点击事件
	 */
	private View.OnClickListener onClickListener;

	public CommentListAdapter(List<T> l) {
		super();
		list = l;
	}

	public CommentListAdapter(List<T> l, View.OnClickListener ocl) {
		super();
		list = l;
		onClickListener = ocl;
	}

	public interface OnUrHeadLongClickedListener {
		/**
		 * 头像长按回调
		 */
		public void onLongClick(View v, int position);
	}

	private OnUrHeadLongClickedListener listener;

	public void setOnUrHeadLongClickedListener(OnUrHeadLongClickedListener l) {
		listener = l;
	}

	@Override
	public int getCount() {
		return (list == null) ? 0 : list.size();
	}

	@Override
	public Object getItem(int position) {
		return (list == null) ? null : list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// 通过父容器获取父窗口
		final Context context = parent.getContext();
		// getCount returns 0 for a null list, so a ListView never asks for a row in that case.
		SuperCommentItem item = list.get(position);
		ChatViewHolder holder = null;
		View v = convertView;
		// 判断是否为空或者tag是否为空
		if (v == null || v.getTag() == null) {
			v = LayoutInflater.from(context).inflate(R.layout.listitem_chart,
					null);
			holder = new ChatViewHolder(v, onClickListener);
			// A long press on the avatar reaches onLongClick, which passes it to the listener.
			v.findViewById(R.id.chart_head).setOnLongClickListener(this);
			v.setTag(holder);
		} else {
			holder = (ChatViewHolder) v.getTag();
		}
		// Any exception from binding is only logged, and the row view is still returned.
		try {
			holder.setCommentItem(item, position);
		} catch (Exception e) {
			Utils.log(tag, e.getMessage() + "");
		}
		return v;
	}

	public void addAComment(T item) {
		// The list must be non-null here, because it is used directly.
		list.add(0, item);
		notifyDataSetChanged();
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
		// Returning false leaves the long press unconsumed.
		return false;
	}
}
