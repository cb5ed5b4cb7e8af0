/*
 * Binds a list of PicText items into feed rows that show a title, a date, a tag, a cover image and
 * four buttons. The adapter is also the list's scroll listener, so covers get a placeholder while
 * the list moves. On construction it marks items as collected when their id is already stored
 * through CollectEntity. Each row's Holder is the click listener for that row's buttons and keeps
 * the row's current item. A collect tap posts an add or delete request, and the response then sets
 * the item's flag, the local store and the icon.
 */
package cn.lorvitor.adapter;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;

import cn.lorvitor.R;
import cn.lorvitor.app.User;
import cn.lorvitor.app.Utils;
import cn.lorvitor.entity.CollectEntity;
import cn.lorvitor.entity.PicText;
import cn.lorvitor.entity.PicTextList;
import cn.lorvitor.https.UrlUtils;
import cn.lorvitor.wxapi.ShareActivity;

import com.talbetra.AtyUtils;
import com.talbetra.callback.Http2UIStringCallback;
import com.talbetra.request.HttpClient;
import com.talbetra.request.HttpParams;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

public class PicTextListAdapter extends BaseAdapter implements
		OnScrollListener {
	protected String tag = "PicTextListAdapter";
	private PicTextList picList;
	private Activity aty;
	/**
	 * True while the list is in any scroll state other than idle, and getView then shows the
	 * placeholder instead of fetching a cover.
	 */
	private boolean isBusy = false;
	/**
	 * Created on the thread that builds the adapter, and used by onScrollStateChanged to post the
	 * refresh to that thread.
	 */
	private Handler handler;

	public PicTextListAdapter(PicTextList picList, Activity aty) {
		this.picList = picList;
		this.aty = aty;
		// Runs before any row is drawn, so the collect icons match the locally stored collections
		// from the first bind.
		updateCollectsList();
		handler = new Handler();
	}

	@Override
	public int getCount() {
		// A null or empty list reports zero rows, so getView is not asked for positions.
		return picList == null || picList.isEmpty() ? 0 : picList.getTvoList()
				.size();
	}

	@Override
	public Object getItem(int position) {
		return picList == null || picList.isEmpty() ? null : picList.getTvoList()
				.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		PicText item = picList.getTvoList().get(position);
		Holder h;
		// A fresh row is inflated when there is nothing to reuse or the recycled view carries no
		// tag.
		if (v == null || v.getTag() == null) {
			v = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.item_pictext, null);
			h = new Holder(aty);
			h.title = (TextView) v.findViewById(R.id.title);
			h.subject = (TextView) v.findViewById(R.id.subject);
			h.append2 = (TextView) v.findViewById(R.id.append2);
			h.iv = (ImageView) v.findViewById(R.id.imageview);
			LayoutParams lps = h.iv.getLayoutParams();
			// Multiplies before dividing, so integer division loses less; a screen width of 1080
			// gives 9720 / 16 = 607 pixels.
			lps.height = Utils.SWIDTH * 9 / 16;
			h.iv.setLayoutParams(lps);

			h.mCollect = (ImageButton) v.findViewById(R.id.button1);
			h.btn2 = (ImageButton) v.findViewById(R.id.button2);
			h.btn3 = (ImageButton) v.findViewById(R.id.button3);
			h.btn4 = (Button) v.findViewById(R.id.button4);

			// One Holder handles the clicks of all four buttons and tells them apart by view id in
			// onClick.
			h.mCollect.setOnClickListener(h);
			h.btn2.setOnClickListener(h);
			h.btn3.setOnClickListener(h);
			h.btn4.setOnClickListener(h);
		} else {
			h = (Holder) v.getTag();
		}

		// Concatenating with an empty string gives the text "null" instead of throwing when a
		// getter returns null.
		h.title.setText(item.getTitle() + "");
		h.subject.setText(item.getCreatedate() + "");
		h.append2.setText(item.getTag() + "");

		// Both icons are set on every bind, so a recycled row never keeps the previous item's
		// state.
		h.btn3.setImageResource(item.isDown() ? R.drawable.pt_feed_down_over
				: R.drawable.pt_feed_down);
		h.mCollect.setImageResource(item.isCollected() ? R.drawable.store02
				: R.drawable.store01);

		// getPhotos must not return null; only its first entry is used as the cover.
		if (isBusy || item.getPhotos().size() == 0) {
			h.iv.setScaleType(ScaleType.CENTER);
			h.iv.setImageResource(R.drawable.relaxtv_temp);
		} else {
			UrlImageViewHelper.setUrlDrawable(h.iv, item.getPhotos().get(0),
					R.drawable.relaxtv_temp);
			h.iv.setScaleType(ScaleType.CENTER);
		}

		// The click handlers act on whichever item was bound last, so this must run on every bind.
		h.setPicText(item);

		return v;
	}

	/**
	 * Holds the row's views and its current item, and turns button clicks into share, detail or
	 * collect actions for that item.
	 */
	private static final class Holder implements OnClickListener {
		String tag = "PicTextListAdapter.Holder";
		private TextView title;
		private TextView subject;
		private TextView append2;

		private ImageView iv;
		private ImageButton btn2;
		private ImageButton btn3;
		private Button btn4;
		private ImageButton mCollect;

		private PicText picText;
		private Activity aty;

		private Holder(Activity aty) {
			this.aty = aty;
		}

		public void setPicText(PicText picText) {
			this.picText = picText;
		}

		@Override
		public void onClick(View v) {
			// button2 opens ShareActivity with the item and flags saying it came from the list;
			// button4 opens the detail screen through PicText.
			switch (v.getId()) {
			case R.id.button1:
				collectPicText();
				break;
			case R.id.button2: {
				
				Intent i = new Intent(v.getContext(), ShareActivity.class);
				i.putExtra("share_direction", "share_pictext");
				i.putExtra("PicText", picText)
				.putExtra("pictext_from_list", true);
				v.getContext().startActivity(i);
			}
				break;
			case R.id.button3:
				break;
			case R.id.button4:
				PicText.startDetailActivity(v.getContext(), picText, true);
				break;
			}
		}

		private void collectPicText() {
			User ur = User.getUser();
			// The request is sent only when Utils.checkUser accepts the current user.
			if (Utils.checkUser(ur, aty)) {
				HttpParams params;
				// The item's current flag picks the request: already collected means delete,
				// otherwise add.
				if (picText.isCollected()) {
					params = UrlUtils.delCollectPicText(ur.userid,
							picText.getId());
				} else {
					params = UrlUtils.addCollectPicText(ur.userid,
							picText.getId());
				}

				// onEmpty and onFailure both pass an empty string, so dealResponse treats them as
				// a failed request.
				HttpClient.getInstance().post(tag, params,
						new Http2UIStringCallback() {

							@Override
							public void onSuccess(String data) {
								dealResponse(data);
							}

							@Override
							public void onEmpty() {
								dealResponse("");
							}

							@Override
							public void onFailure(int errorCode,
									String errorInfo) {
								dealResponse("");
							}
						});
			}
		}

		/**
		 * Finds the outcome by searching the response text; an add also succeeds on "exists". For
		 * example, a collected item whose response contains "success" becomes uncollected, is
		 * removed from the local store, switches to the store01 icon and shows the delete-success
		 * toast.
		 */
		private void dealResponse(String response) {
			if (mCollect != null) {
				int id = -1;
				if (picText.isCollected()) {
					if (response.contains("success")) {
						picText.setCollected(false);
						CollectEntity.remove(picText.getId());
						id = R.string._delete_collect_success;
						mCollect.setImageResource(R.drawable.store01);
					} else {
						picText.setCollected(true);
						id = R.string._delete_collect_fail;
					}
				} else {
					if (response.contains("success")
							|| response.contains("exists")) {
						picText.setCollected(true);
						CollectEntity.saveFromPicText(picText);
						id = R.string._add_collect_success;
						mCollect.setImageResource(R.drawable.store02);
					} else {
						picText.setCollected(false);
						id = R.string._add_collect_fail;
					}
				}
				if (id != -1)
					AtyUtils.showToast(aty, id);
			}
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Touch scrolling and flinging both count as busy.
		if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
			isBusy = false;
		} else {
			isBusy = true;
		}

		if (!isBusy) {
			// The refresh is posted to the handler rather than run inside the scroll callback.
			handler.post(new Runnable() {
				@Override
				public void run() {
					notifyDataSetChanged();
				}
			});
		}
	}

	/**
	 * Only ever sets the flag to true, so items absent from the local store keep whatever flag
	 * they already had.
	 */
	private void updateCollectsList() {
		if (picList != null && picList.getTvoList() != null)
			for (PicText pt : picList.getTvoList()) {
				if (CollectEntity.exists(pt.getId()))
					pt.setCollected(true);
			}
	}
}
