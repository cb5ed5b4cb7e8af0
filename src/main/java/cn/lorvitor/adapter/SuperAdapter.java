/*
 * Shows a list of DBObject as rows with a cover image, an optional box label, a title, two text
 * lines and a play marker for videos. The choice-mode flag given at construction picks the row
 * layout. The adapter also serves as the scroll listener: while the list moves, covers show a
 * placeholder, and once scrolling stops it refreshes so visible rows load their covers.
 */
package cn.lorvitor.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;

import cn.lorvitor.R;
import cn.lorvitor.app.Utils;
import cn.lorvitor.entity.DBObject;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import java.util.List;

public class SuperAdapter extends BaseAdapter implements OnScrollListener {
	/**
	 * These values go in the constructor's flag argument and decide which row layout getView
	 * inflates.
	 */
	public static final int FLAG_CHOICE_MODE_NONE = 0;
	public static final int FLAG_CHOICE_MODE_SINGLE = 1;
	private List<? extends DBObject> list;
	private boolean isBusy = false;
	private int flag = FLAG_CHOICE_MODE_NONE;

	public SuperAdapter(List<? extends DBObject> list, int flag) {
		this.list = list;
		this.flag = flag;
	}

	@Override
	public int getCount() {
		return list == null ? 0 : list.size();
	}

	@Override
	public Object getItem(int position) {
		return list == null ? null : list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		Holder h;
		if (v == null) {
			// Both layouts must provide the same view ids, because the holder lookups after this
			// branch are shared.
			if (flag == FLAG_CHOICE_MODE_NONE) {
				v = LayoutInflater.from(parent.getContext()).inflate(
						R.layout.super_simple_listitem, null);
			} else if (flag == FLAG_CHOICE_MODE_SINGLE) {
				v = LayoutInflater.from(parent.getContext()).inflate(
						R.layout.super_mode_listitem, null);
			}

			h = new Holder();
			h.iv = (ImageView) v.findViewById(R.id.imageview);
			h.ivPlay = (ImageView) v.findViewById(R.id.imageview_play);
			h.mBoxtv = (TextView) v.findViewById(R.id.textview_box);
			h.title = (TextView) v.findViewById(R.id.title);
			h.tv1 = (TextView) v.findViewById(R.id.textview1);
			h.tv2 = (TextView) v.findViewById(R.id.textview2);

			// The cast requires the image's parent in both layouts to be a FrameLayout.
			FrameLayout.LayoutParams lps = (FrameLayout.LayoutParams) h.iv.getLayoutParams();
			// Half the screen width minus Utils.DIVER, at 16:9, plus one; with a width of 1080 and
			// a DIVER of 10: (540 - 10) * 9 / 16 = 298, so 299.
			lps.height = (Utils.SWIDTH / 2 - Utils.DIVER) * 9 / 16 + 1;
			h.iv.setLayoutParams(lps);
			v.setTag(h);
		} else {
			h = (Holder) v.getTag();
		}

		DBObject item = list.get(position);

		if (isBusy || item.picUrlIsEmpty()) {
			h.iv.setScaleType(ScaleType.CENTER);
			h.iv.setImageResource(R.drawable.relaxtv_temp);
		} else {
			UrlImageViewHelper.setUrlDrawable(h.iv, item.getPicUrl(),
					R.drawable.relaxtv_temp);
			h.iv.setScaleType(ScaleType.CENTER);
		}

		// TextUtils.isEmpty also treats null as empty, so a missing label hides the box.
		if (TextUtils.isEmpty(item.getPicBoxText())) {
			h.mBoxtv.setText("");
			h.mBoxtv.setVisibility(View.GONE);
		} else {
			h.mBoxtv.setText(item.getPicBoxText());
			h.mBoxtv.setVisibility(View.VISIBLE);
		}

		h.title.setText(item.getTitle());
		h.tv1.setText(item.getText1());
		h.tv2.setText(item.getText2());

		h.ivPlay.setVisibility(item.isVideo() ? View.VISIBLE : View.GONE);

		return v;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
			isBusy = false;
		} else {
			isBusy = true;
		}

		// Unlike PicTextListAdapter, this refresh runs directly inside the scroll callback.
		if (!isBusy)
			notifyDataSetChanged();
	}

	public void addList(List<? extends DBObject> tmp) {
		if (list != null && tmp != null && !tmp.isEmpty()) {
		}
	}

	/**
	 * Caches the row's views, so findViewById runs only when a row is inflated.
	 */
	private final class Holder {
		public ImageView iv;
		public ImageView ivPlay;
		public TextView mBoxtv;
		public TextView title;
		public TextView tv1;
		public TextView tv2;

	}
}
