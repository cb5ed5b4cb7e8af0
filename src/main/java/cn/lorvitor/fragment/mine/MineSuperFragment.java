/*
 * Abstract base for a pull-to-refresh list of DBObject items that has an edit mode, in which taps
 * select items for deletion instead of opening them. Subclasses supply the data (initList), the
 * adapter (initAdapter), per-item and bulk deletion (deleteT, clear) and the normal tap action
 * (onTItemClick). onResume loads the list and attaches the adapter. In edit mode, taps toggle
 * items in checkedTmp. showDialog asks for confirmation and then calls delete, and each change to
 * the selection is reported through OnItemClickUpdateListener. onTInserted and onTUpdated change
 * the list and then post ON_T_CHANGED, so the adapter refresh runs on the handler's thread.
 */
package cn.lorvitor.fragment.mine;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.lorvitor.R;
import cn.lorvitor.entity.DBObject;
import cn.lorvitor.view.DBDialog;
import cn.lorvitor.view.StickyLayout;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.pulllistview.PullListView;

/**
 * T is bounded by DBObject so subclasses can list any entity type while this class handles
 * selection and deletion generically.
 */
public abstract class MineSuperFragment<T extends DBObject> extends Fragment implements View.OnClickListener,
		AdapterView.OnItemClickListener, StickyLayout.OnGiveUpTouchEventListener {
	/**
	 * 
	 * @var mDTitle			dialog的title，如："收藏"
	 * @var mDMessage1		dialog的消息1，如：放弃对该商品的收藏
	 * @var mDMessage2		dialog的消息2，点击清空按钮，如：是否清空全部的收藏
	 * @var mBtnText		点击回退按钮，所对应的文字，如：取消收藏
	 * @var mEmptyText		在数据为空时，所提示的文字，如：你还未收藏信息
	 * 
	 * @var mNotify			在数据为空时显示的TextView
	 */
	protected String mDTitle = "";
	protected String mDMessage1 = "", mDMessage2 = "";
	protected String mBtnText = "";
	/**
	 * String resource id that initView passes to TextView.setText, so a subclass must set it
	 * before onCreateView runs.
	 */
	protected int mEmptyText = 0;
	protected TextView mNotify;

	protected PullListView listview;
	protected BaseAdapter adapter;
	protected List<T> list;
	/**
	 * Items selected while in multiple-choice mode; matched by equals, and emptied by beginEdit,
	 * endEdit and every completed delete.
	 */
	protected List<T> checkedTmp = new ArrayList<T>();

	/**
	 * Set by showDialog and read by delete: true empties everything through clear, false removes
	 * only checkedTmp.
	 */
	private boolean mIsClear = false;

	private View mRoot;
	private static final int ON_T_CHANGED = 1;
	public Handler handler;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created in onCreate, so it delivers messages on the thread that created the fragment;
		// onTInserted and onTUpdated rely on this to run notifyDataSetChanged there.
		handler = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case ON_T_CHANGED:
					// The adapter stays null until the first onResume calls initAdapter, so an
					// early refresh message is ignored.
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
					break;
				default:
					break;
				}
			};
		};
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mRoot = getActivity().getLayoutInflater().inflate(R.layout.pulllistview, null);
		// initView must come after mRoot is assigned, because the private findViewById looks up
		// views under mRoot.
		initView();
		return mRoot;
	}

	protected void initView() {
		listview = (PullListView) findViewById(R.id.pullview);
		mNotify = (TextView) findViewById(R.id.empty_view);
		mNotify.setText(mEmptyText);
		listview.setOnItemClickListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(this.getClass().getSimpleName());
		// The list is fetched only when it is null or empty, so items kept across pause and resume
		// are reused, but initAdapter still rebuilds the adapter on every resume.
		if (list == null || list.size() == 0) {
			list = initList();
		}
		initAdapter();
		listview.setAdapter(adapter);
		updateEmptyView();
	}

	private View findViewById(int id2) {
		return mRoot.findViewById(id2);
	}

	@Override
	public void onClick(View v) {
		v.getId();
	}

	protected void delete() {
		// Bulk branch: clear() handles the stored data, then the in-memory list is emptied to
		// match it.
		if (mIsClear) {
			clear();
			list.clear();
			adapter.notifyDataSetChanged();
		} else {
			// With nothing selected, the method returns before the empty view, selection or button
			// state are touched.
			if (checkedTmp.size() == 0) {
				return;
			}
			for (T item : checkedTmp) {
				deleteT(item);
				list.remove(item);
			}
			// Reattaching the adapter rebuilds the rows from the shortened list.
			listview.setAdapter(adapter);
		}
		updateEmptyView();
		checkedTmp.clear();
		updateButton();
	}

	/**
	 * 更新按钮
	 */
	protected void updateButton() {
		if (listener != null) {
			listener.updateButton(this);
		}
	}

	/**
	 * 更新空数据的TextView
	 */
	protected void updateEmptyView() {
		// Requires list to be non-null, which holds once onResume has run initList.
		if (list.size() == 0) {
			mNotify.setVisibility(View.VISIBLE);
		} else {
			mNotify.setVisibility(View.GONE);
		}
	}

	/**
	 * 开始编辑
	 */
	public void beginEdit() {
		// Rows are redrawn after the mode switch so the adapter can show selection state, and the
		// old selection is dropped.
		listview.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		adapter.notifyDataSetChanged();
		checkedTmp.clear();
		updateButton();
	}

	/**
	 * 结束编辑
	 */
	public void endEdit() {
		listview.setAdapter(adapter);
		listview.setChoiceMode(ListView.CHOICE_MODE_NONE);
		checkedTmp.clear();
	}

	/**
	 * 
	 * @return 返回0，代表不可编辑；返回1，代表可编辑
	 */
	public int getEditMode() {
		return listview.getChoiceMode() == ListView.CHOICE_MODE_NONE ? 0 : 1;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (listview.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE) {
			// The pull list's header row comes first, so list position 1 is adapter item 0.
			T item = (T) adapter.getItem(position - 1);
			if (checkedTmp.contains(item)) {
				checkedTmp.remove(item);
			} else {
				checkedTmp.add(item);
			}
			updateButton();
		} else {
			onTItemClick(parent, view, position, id);
		}
	}

	protected void showDialog(boolean clear) {
		mIsClear = clear;
		String m = mDMessage1;
		// clear=true picks the "clear all" message, otherwise the single-deletion message.
		if (clear)
			m = mDMessage2;
		final DBDialog dg = DBDialog.show(getActivity(), mDTitle, m);
		// If no dialog is returned, nothing is deleted, but mIsClear keeps the value just set.
		if (dg != null) {
			dg.setPostiveListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dg.dismiss();
					delete();
				}
			}).show();
		}
	}

	@Override
	public void onPause() {
		MobclickAgent.onPageEnd(this.getClass().getSimpleName());
		super.onPause();
	}

	@Override
	public boolean giveUpTouchEvent(MotionEvent event, int dy) {
		// With no rows, the touch is handed to the sticky layout.
		if (adapter == null || adapter.getCount() == 0) {
			return true;
		}
		// The touch is given up only when the list is scrolled fully to the top, meaning the first
		// row is visible and its top edge is at 0.
		if (listview.getFirstVisiblePosition() == 0) {
			View v = listview.getChildAt(0);
			// 当listView触发滑动事物的时候，第一个item的top为0
			return v!=null&&v.getTop() == 0;
		} else {
			return false;
		}
	}

	private OnItemClickUpdateListener listener;

	public interface OnItemClickUpdateListener {
		void updateButton(MineSuperFragment f);
	}

	public void setOnItemClickUpdateListener(OnItemClickUpdateListener l) {
		this.listener = l;
	}

	/**
	 * 初始化列表
	 * 
	 * @return 列表数据
	 */
	public abstract List<T> initList();

	/**
	 * 初始化适配器
	 */
	public abstract void initAdapter();

	/**
	 * 删除单个项目
	 * 
	 * @param item
	 */
	public abstract void deleteT(T item);

	/**
	 * 删除所有
	 */
	public abstract void clear();

	/**
	 * item点击回调
	 */
	public abstract void onTItemClick(AdapterView<?> parent, View view, int position, long id);
	/**
	 * 更新新增的项目
	 */
	public void onTInserted(T t) {
		// Before the first onResume, list is null, so only the refresh message is sent and
		// initList supplies the data later.
		if(list != null) {
			list.add(0, t);
			updateEmptyView();
		}
		//直接刷新页面
		handler.sendEmptyMessage(ON_T_CHANGED);
	}
	/**
	 * 更新一下项目
	 */
	public void onTUpdated(T t) {
		if(list != null) {
			// Removing and re-adding moves an existing item (matched by equals) to the front; if
			// it was absent, it is simply inserted first.
			list.remove(t);
			list.add(0, t);
		}
		handler.sendEmptyMessage(ON_T_CHANGED);
	}
}
