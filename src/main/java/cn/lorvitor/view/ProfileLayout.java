/*
 * Lets the user drag a header view (id mineheader) to collapse or expand it. onInterceptTouchEvent
 * takes a mostly vertical drag in two cases: an upward drag while expanded, or a downward drag
 * that the give-up listener accepts. onTouchEvent then moves the header by the finger's travel
 * and, on release, snaps it to the title height or its full height. setHeaderHeight carries out
 * every height change by shifting top margins and cross-fading the title bar against the reverse
 * views. Animated snaps run on a worker thread that posts each frame to the UI thread.
 */
package cn.lorvitor.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import cn.lorvitor.R;
import cn.lorvitor.app.Utils;

public class ProfileLayout extends LinearLayout {
	// status
	public static final int STATUS_EXPANDED = 1;
	public static final int STATUS_COLLAPSED = 2;

	/**
	 * Changes only on ACTION_UP in onTouchEvent; while expanded, upward drags are intercepted
	 * without asking the listener.
	 */
	private int mStatus = ProfileLayout.STATUS_EXPANDED;

	/**
	 * Previous y for onTouchEvent's per-move delta; seeded on ACTION_DOWN in
	 * onInterceptTouchEvent, because the down event is never intercepted.
	 */
	private int mLastY = 0;
	// header view
	private View mHeader;

	/**
	 * Full header height: upper clamp, alpha denominator and expand target; zero until first
	 * measured.
	 */
	private int mOriginalHeaderHeight;

	/**
	 * Running drag height; not clamped here, since setHeaderHeight clamps only its own copy.
	 */
	private int mHeaderHeight;

	private int mTouchSlop;

	/**
	 * Consulted only for drags that don't qualify as an upward drag while expanded; interception
	 * also needs a downward travel of at least the touch slop.
	 */
	private StickyLayout.OnGiveUpTouchEventListener mGiveUpTouchEventListener;

	protected static final String TAG = "MineLayout";

	private View mTitleBar;
	private View[] views;

	/**
	 * Lower clamp and collapse target: 46 scaled by Utils.DENSITY.
	 */
	private int mTitleHeight;

	/**
	 * Drag origin from ACTION_DOWN, so intercept deltas are total travel, not per-move.
	 */
	private int mLastYIntercept = 0;
	private int mLastXIntercept = 0;

	public ProfileLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initData();
	}

	public int getStatus() {
		return this.mStatus;
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public ProfileLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initData();
	}

	public ProfileLayout(Context context) {
		super(context);
		initData();
	}

	/**
	 * Runs from the constructors and on every measure and layout; the header lookup repeats until
	 * it finds the child, and each call adds a listener that removes itself after firing once.
	 */
	private void initData() {
		if (mHeader == null) {
			mHeader = findViewById(R.id.mineheader);
			mTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
		}
		ViewTreeObserver vto = getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				if (mHeader != null) {
					mOriginalHeaderHeight = mHeader.getHeight();
				}
				ViewTreeObserver observer = getViewTreeObserver();
				observer.removeGlobalOnLayoutListener(this);
			}
		});
		mTitleHeight = (int) (46 * Utils.DENSITY);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		initData();
		// Fallback when the header exists but its original height is still zero.
		if (mOriginalHeaderHeight == 0 && mHeader != null) {
			mOriginalHeaderHeight = mHeader.getMeasuredHeight();
			mHeaderHeight = mOriginalHeaderHeight;
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		initData();
		if (mOriginalHeaderHeight == 0 && mHeader != null) {
			mOriginalHeaderHeight = mHeader.getMeasuredHeight();
			mHeaderHeight = mOriginalHeaderHeight;
		}

	}

	public void setOnGiveUpTouchEventListener(
			StickyLayout.OnGiveUpTouchEventListener l) {
		mGiveUpTouchEventListener = l;
	}

	private boolean mIsSticky = true;

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		boolean intercepted = false;
		int y = (int) ev.getY();
		int x = (int) ev.getX();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastYIntercept = y;
			mLastXIntercept = x;
			mLastY = y;
			break;
		case MotionEvent.ACTION_MOVE:
			int deltaY = y - mLastYIntercept;
			int deltaX = x - mLastXIntercept;
			// Mostly horizontal drags are left to the children.
			if (Math.abs(deltaX) <= Math.abs(deltaY)) {
				if (mStatus == STATUS_EXPANDED
						&& deltaY <= -mTouchSlop) {
					intercepted = true;
				} else if (mGiveUpTouchEventListener != null) {
					if (mGiveUpTouchEventListener.giveUpTouchEvent(ev,deltaY) && deltaY >= mTouchSlop) {
						intercepted = true;
					}
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			intercepted = false;
			mLastYIntercept = 0;
			mLastXIntercept = 0;
			break;
		default:
			break;
		}
		return mIsSticky ? intercepted : false;
	}

	/**
	 * Always returns true, so the rest of the gesture keeps coming here.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mIsSticky) {
			int rawY = (int) ev.getY();
			switch (ev.getAction()) {
			case MotionEvent.ACTION_MOVE:
				int deltaY = rawY - mLastY;
				// Per-move delta, since mLastY is updated after every event.
				mHeaderHeight += deltaY;
				setHeaderHeight(mHeaderHeight);
				break;
			case MotionEvent.ACTION_UP:
				int destHeight = mTitleHeight;
				// Original 300 gives a threshold of 210: release at 200 collapses to the title
				// height, release at 250 expands to 300.
				if (mHeaderHeight <= mOriginalHeaderHeight * 0.7) {
					mStatus = STATUS_COLLAPSED;
				} else {
					destHeight = mOriginalHeaderHeight;
					mStatus = STATUS_EXPANDED;
				}
				smoothSetHeaderHeight(mHeaderHeight, destHeight, 400);
				// The next drag starts from the height the header snaps to.
				mHeaderHeight = destHeight;
				break;
			default:
				break;
			}
			mLastY = rawY;
		}
		return true;
	}

	public void smoothSetHeaderHeight(final int fromHeight, final int toHeight,
			final long duration) {
		smoothSetHeaderHeight(fromHeight, toHeight, duration, false);
	}

	/**
	 * Duration 400 gives 13 frames; from 300 to 46 each step is -254/13 ≈ -19.5. Frames are queued
	 * 10 ms apart.
	 */
	public void smoothSetHeaderHeight(final int fromHeight, final int toHeight,
			final long duration, boolean modifyOriginalHeaderHeight) {
		// about 30 frames per second of duration
		int frameCount = (int) (duration / 1000f * 30) + 1;
		final float partation = (toHeight - fromHeight) / (float) frameCount;
		new Thread("Thread#smoothSetHeaderHeight") {
			@Override
			public void run() {
				for (int i = 0; i < frameCount; i++) {
					final int height;
					// partation * i never reaches the full distance, so the last frame is forced
					// to toHeight.
					if (i == frameCount - 1) {
						height = toHeight;
					} else {
						height = (int) (fromHeight + partation * i);
					}
					// View changes must run on the UI thread, so each frame is posted rather than
					// applied here.
					ProfileLayout.this.post(new Runnable() {
						@Override
						public void run() {
							setHeaderHeight(height);
						}
					});
					try {
						sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				if (modifyOriginalHeaderHeight) {
					setOriginalHeaderHeight(toHeight);
				}
			};
		}.start();
	}

	private void setOriginalHeaderHeight(int originalHeaderHeight) {
		mOriginalHeaderHeight = originalHeaderHeight;
	}

	private void setHeaderHeight(final int height, boolean modifyOriginalHeaderHeight) {
		if (modifyOriginalHeaderHeight) {
			setOriginalHeaderHeight(height);
		}
		setHeaderHeight(height);
	}

	/**
	 * Original 300, height 150: alpha 0.5, title bar 0.7, reverse views 0.5, header topMargin
	 * -150, title bar topMargin 150.
	 */
	private void setHeaderHeight(int height) {
		float alpha = height * 1.0f / mOriginalHeaderHeight;
		if (height < mTitleHeight) {
			height = mTitleHeight;
			alpha = 0;
		} else if (height > mOriginalHeaderHeight) {
			height = mOriginalHeaderHeight;
			alpha = 1;
		}
		try {
			if (mHeader != null) {
				if (mTitleBar != null) {
					// The 1.4 factor lets the title bar reach full opacity once alpha falls to
					// about 0.29.
					mTitleBar.setAlpha((1 - Math.abs(alpha)) * 1.4f);
				}
				if (views != null && views.length > 0) {
					for (View view : views) {
						view.setAlpha(Math.abs(alpha));
					}
				}
				// Assumes the header sits in a LinearLayout and the title bar in a RelativeLayout;
				// a wrong cast lands in the catch below and is only logged.
				LinearLayout.LayoutParams lps = (LinearLayout.LayoutParams) mHeader
						.getLayoutParams();
				if (lps != null) {
					// shift the header up and move the title bar down by the same amount
					int m = height - mOriginalHeaderHeight;
					lps.topMargin = m;
					mHeader.requestLayout();
					if (mTitleBar != null) {
						RelativeLayout.LayoutParams titleLps = (RelativeLayout.LayoutParams) mTitleBar
								.getLayoutParams();
						titleLps.topMargin = -m;
						mTitleBar.setLayoutParams(titleLps);
					}
				}
			}
		} catch (Exception e) {
			Utils.log(TAG, "setHeaderHeight:" + e);
		}
	}

	public void setTitleBar(View mTitleBar) {
		this.mTitleBar = mTitleBar;
	}

	/**
	 * These views fade with the header, the reverse of the title bar.
	 */
	public void setReverseView(View... view) {
		views = view;
	}
}
