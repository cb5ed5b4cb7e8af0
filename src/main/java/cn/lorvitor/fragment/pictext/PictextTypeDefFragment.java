/*
 * Shows one picture-text post: the poster's avatar, name and formatted date, its title text, and
 * its photos in a three-column grid placed by absolute margins inside a FrameLayout. The post
 * arrives in the fragment arguments in onCreate, and onViewCreated then lays out the images before
 * filling in the text. Tapping a photo puts an adapter over the post's photo list into the host
 * activity's ViewPager and opens it at the tapped index. A click reported by that adapter hides
 * the pager again. bottomReached lets the host ask whether the scroll view has reached its end.
 */
package cn.lorvitor.fragment.pictext;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.lorvitor.R;
import cn.lorvitor.activity.PicTextDetailActivity;
import cn.lorvitor.adapter.ViewPagerImageAdapter;
import cn.lorvitor.app.Config;
import cn.lorvitor.app.Utils;
import cn.lorvitor.entity.PicText;
import cn.lorvitor.helper.CjDate;
import cn.lorvitor.view.StickyLayout;

import com.facebook.drawee.view.SimpleDraweeView;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import java.util.ArrayList;
import java.util.List;

public class PictextTypeDefFragment extends Fragment implements
		View.OnClickListener, StickyLayout.OnGiveUpTouchEventListener {

	private ScrollView scrollView;
	private View contentView;
	private PicText mPictext;

	private SimpleDraweeView mUserHead;
	private TextView mUserName;
	private TextView mPostdate;
	private TextView mContent;
	private FrameLayout mImgs;
	private List<ImageView> listImageViews;
	private Handler handler;

	private ViewPagerImageAdapter adapter;

	final String tag = "PictextTypeDefFragment";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		listImageViews = new ArrayList<ImageView>();
		// Nine views are made up front, and layoutImages takes them from this list by photo index,
		// so the grid has views for at most nine photos.
		for (int i = 0; i < 9; i++) {
			listImageViews.add(new ImageView(getActivity()));
		}
		// Polls until the content text view has been laid out
		handler = new Handler() {
			public void handleMessage(Message msg) {
				// A bottom of 0 means the text view has not been laid out yet, so another check is
				// queued 200 ms later; any other value ends the loop.
				int bottom = mContent.getBottom();
				if (bottom == 0) {
					sendEmptyMessageDelayed(0, 200);
				}
			}
		};
		// The caller must store the post under the PicText class's simple name; if there are no
		// arguments, getArguments() returns null and this line throws.
		mPictext = (PicText) getArguments().getSerializable(PicText.class.getSimpleName());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The layout is inflated without a parent, so the root element's layout params from the
		// XML are not applied.
		return inflater.inflate(R.layout.aty_pictext_detail_typedef, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		initView(view);
	}

	private void initView(View p) {
		scrollView = (ScrollView) p.findViewById(R.id.scrollview);
		contentView = p.findViewById(R.id.contentviewew);
		mUserHead = (SimpleDraweeView) p.findViewById(R.id.imageview_main);
		mUserName = (TextView) p.findViewById(R.id.textview_content);
		mPostdate = (TextView) p.findViewById(R.id.textview_date);
		mContent = (TextView) p.findViewById(R.id.content);
		mImgs = (FrameLayout) p.findViewById(R.id.imgs);
		layoutImages();
		setInformation();
	}

	private void layoutImages() {
		if (mPictext != null) {
			final int imageNumbers = mPictext.getPhotos().size();
			// The cast requires the image frame's parent to be a LinearLayout.
			LinearLayout.LayoutParams lps = (LinearLayout.LayoutParams) mImgs.getLayoutParams();
			// Each cell is a quarter of the screen width, with height at 4/5 of that; with SWIDTH
			// 1080, a cell is 270 by 216.
			int width = Utils.SWIDTH / 4;
			int height = width * 4 / 5;
			// The row count is the photo count divided by 3, rounded up, with 10 px added per row;
			// 7 photos give 3 rows and (216+10)*3 = 678 px, and 0 photos give a height of 0.
			lps.height = (height + 10) * ((imageNumbers % 3 == 0) ? imageNumbers / 3 : imageNumbers / 3 + 1);
			mImgs.setLayoutParams(lps);
			
			LinearLayout.LayoutParams lps1 = (LinearLayout.LayoutParams) mContent.getLayoutParams();
			// The text is made as wide as three cells plus their gaps, so (270+10)*3 = 840 px in
			// the example above.
			lps1.width = (width + 10) * 3;
			mContent.setLayoutParams(lps1);
			
			for (int i = 0; i < imageNumbers; i++) {
				ImageView iv = listImageViews.get(i);
				iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
				FrameLayout.LayoutParams lpsIv = new FrameLayout.LayoutParams(width, height);
				// Photo i goes in column i%3 and row i/3, with a 10 px gap; for i = 4, the left
				// margin is 270+10 = 280 and the top margin is 216+10 = 226.
				int leftMargin = i%3 * width + i%3*10;
				int topMargin = i/3 * height + i/3*10;
				lpsIv.leftMargin = leftMargin;
				lpsIv.topMargin = topMargin;
				lpsIv.width = width;
				lpsIv.height = height;
				String url = mPictext.getPhotos().get(i);
				UrlImageViewHelper.setUrlDrawable(iv, url);
				iv.setOnClickListener(this);
				// onClick reads this index back to pick the pager page.
				iv.setTag(i);
				mImgs.addView(iv, lpsIv);
			}
		}

	}

	private void setInformation() {
		if (mPictext != null) {
			mUserName.setText(mPictext.getUser_name());
			// The stored date string is parsed with Config.DateFormat and then formatted again by
			// CjDate.getTime.
			mPostdate.setText(CjDate.getTime(CjDate.dateFromString(mPictext.getCreatedate(), Config.DateFormat)));
			mContent.setText(mPictext.getTitle());
			mUserHead.setImageURI(Uri.parse(mPictext.getUser_pic()));
		}
	}

	public boolean bottomReached() {
		// The 5 px slack counts a scroll position within 5 px of the content's end as the bottom.
		if ((scrollView.getScrollY() + scrollView.getHeight() + 5) >= contentView
				.getHeight()) {
			return true;
		} else
			return false;
	}

	/**
	 * Only the text fields and the avatar are refreshed; the photo grid built in layoutImages is
	 * left as it was, and picText must not be null.
	 */
	public void update(PicText picText) {
		mPictext = picText;
		Utils.log(tag, mPictext.toString());
		setInformation();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Polling restarts on each resume.
		handler.sendEmptyMessageDelayed(0, 200);
	}

	@Override
	public void onClick(View v) {
		
		// The host must be a PicTextDetailActivity. The adapter is built once, from the photos of
		// the post held at the first tap.
		final ViewPager pager = ((PicTextDetailActivity) getActivity()).getImagesViewPager();
		if (adapter == null) {
			adapter = new ViewPagerImageAdapter(getActivity(),
					mPictext.getPhotos(), new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							pager.setVisibility(View.GONE);
							// Detaching the adapter on close leaves the cached one free to be
							// attached again on the next tap.
							pager.setAdapter(null);
						}
					});
		}
		pager.setAdapter(adapter);
		pager.setVisibility(View.VISIBLE);
		pager.setCurrentItem(Integer.valueOf(v.getTag().toString()));
	}

	@Override
	public boolean giveUpTouchEvent(MotionEvent event,int startPtPosition) {
		// The sticky layout is never given this fragment's touch events.
		return false;
	}
	
}
