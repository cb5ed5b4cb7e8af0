/*
 * A vertical layout whose header, found by the mineheader id, collapses and expands as the user
 * drags vertically, by giving the header a negative top margin. onInterceptTouchEvent takes over a
 * vertical drag when the header is expanded and the finger moves up past the touch slop, or when
 * the give-up listener agrees and the finger moves down past it. onTouchEvent then adds each
 * move's delta to the header height and, on release, animates to fully collapsed or fully
 * expanded. The header's measured height is captured once during measure or layout and serves as
 * the upper limit for every height set.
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

import cn.lorvitor.R;
import cn.lorvitor.app.Utils;

public class MineLayout extends LinearLayout {
	protected static final String TAG = "MineLayout";

	public static final int STATUS_EXPANDED = 1;
	public static final int STATUS_COLLAPSED = 2;

	/**
	 * Updated only on touch release, or by code holding the status constants.
	 */
	private int mStatus = STATUS_EXPANDED;

	private View mHeader;
	/**
	 * Full header height, captured from the first nonzero measurement; upper clamp for every
	 * height and the reference for the collapse threshold.
	 */
	private int mOriginalHeaderHeight;
	/**
	 * Running header height during a drag; not clamped itself, only the applied margin is.
	 */
	private int mHeaderHeight;
	private int mTouchSlop;
	/**
	 * Y of the previous touch event, used to compute per-move deltas in onTouchEvent.
	 */
	private int mLastY = 0;
	private int mLastYIntercept = 0;
	private int mLastXIntercept = 0;
	/**
	 * Called with the header view on each drag move.
	 */
	private OnTouchListener touchListener;
	private StickyLayout.OnGiveUpTouchEventListener mGiveUpTouchEventListener;
	private boolean mIsSticky = true;

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public MineLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initData();
	}

	public MineLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initData();
	}

	public MineLayout(Context context) {
		super(context);
		initData();
	}

	public int getStatus() {
		return mStatus;
	}

	/**
	 * The header lookup is retried on each measure and layout until the child exists, since the
	 * constructor runs before children are attached; touch slop is read on the same tries.
	 */
	private void initData() {
		if (null == mHeader) {
			mHeader = findViewById(R.id.mineheader);
			mTouchSlop = ViewConfiguration.get(getContext())
					.getScaledTouchSlop();
		}
		ViewTreeObserver observer = getViewTreeObserver();
		// The listener removes itself on its first callback; the SDK check picks the removal
		// method name available on the running platform.
		observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				ViewTreeObserver observer = MineLayout.this
						.getViewTreeObserver();
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
					observer.removeOnGlobalLayoutListener(this);
				} else {
					observer.removeGlobalOnLayoutListener(this);
				}
			}
		});
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		initData();
		// Captured only while the stored height is zero, so later margin changes never overwrite
		// the full height.
		if (0 == mOriginalHeaderHeight && null != mHeader) {
			mOriginalHeaderHeight = mHeader.getMeasuredHeight();
			mHeaderHeight = mOriginalHeaderHeight;
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		initData();
		if (0 == mOriginalHeaderHeight && null != mHeader) {
			mOriginalHeaderHeight = mHeader.getMeasuredHeight();
			mHeaderHeight = mOriginalHeaderHeight;
		}
	}

	public void setOnGiveUpTouchEventListener(
			StickyLayout.OnGiveUpTouchEventListener l) {
		this.mGiveUpTouchEventListener = l;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		int y = (int) event.getY();
		int x = (int) event.getX();
		boolean intercepted = false;

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastYIntercept = y;
			mLastXIntercept = x;
			mLastY = y;
			intercepted = false;
			break;

		case MotionEvent.ACTION_MOVE: {
			final int deltaY = y - mLastYIntercept;
			final int deltaX = x - mLastXIntercept;
			intercepted = false;
			// Mostly horizontal moves are left to the children.
			if (Math.abs(deltaX) > Math.abs(deltaY)) {
				intercepted = false;
				break;
			}

			if (mStatus == STATUS_EXPANDED && deltaY <= (-mTouchSlop)) {
				intercepted = true;
			} else if (null != mGiveUpTouchEventListener) {
				// Downward drags are taken only when the listener reports the child is ready to
				// give up the event, e.g. scrolled to its top.
				if (mGiveUpTouchEventListener.giveUpTouchEvent(event, deltaY)
						&& deltaY >= mTouchSlop) {
					intercepted = true;
				}
			}

			break;
		}
		case MotionEvent.ACTION_UP: {
			intercepted = false;
			mLastYIntercept = 0;
			mLastXIntercept = 0;
			break;
		}
		default:
			break;
		}
		return !mIsSticky ? false : intercepted;
	}
	@Override
	public boolean onTouchEvent(MotionEvent event) {

		if (mIsSticky) {
			int y = (int) event.getY();

			switch (event.getAction()) {
			case MotionEvent.ACTION_MOVE:
				// Delta from the previous event: dragging down grows the header, up shrinks it.
				int deltaY = y - mLastY;

				mHeaderHeight += deltaY;
				setHeaderHeight(mHeaderHeight);
				if (touchListener != null) {
					touchListener.onTouch(mHeader, event);
				}
				break;

			case MotionEvent.ACTION_UP:
				int destHeight;
				// Example: full height 200 collapses when released at 140 or less, otherwise it
				// springs back to 200.
				if (mHeaderHeight <= mOriginalHeaderHeight * 0.7) {
					destHeight = 0;
					this.mStatus = STATUS_COLLAPSED;
				} else {
					destHeight = mOriginalHeaderHeight;
					this.mStatus = STATUS_EXPANDED;
				}
				smoothSetHeaderHeight(mHeaderHeight, destHeight, 400);
				// The next drag starts from the height the header snaps to.
				mHeaderHeight = destHeight;
				break;
			default:
				break;
			}
			mLastY = y;
		}
		// Always consumes events so the rest of the gesture keeps arriving here.
		return true;
	}

	public void smoothSetHeaderHeight(final int from, final int to,
			long defaultDuration) {
		smoothSetHeaderHeight(from, to, defaultDuration, false);
	}

	public void smoothSetHeaderHeight(final int from, final int to,
			long defaultDuration, final boolean modifyOriginalHeaderHeight) {
		// Example: 400 ms gives 400/1000*30 + 1 = 13 frames; from 140 to 0 each step is about
		// -10.77, frame 1 sets 129, and the last frame sets exactly 0.
		final int frameCount = (int) (defaultDuration / 1000f * 30) + 1;
		final float partation = (float) (to - from) / frameCount;

		new Thread("Thread#smoothSetHeaderHeight") {
			@Override
			public void run() {
				for (int i = 0; i < frameCount; i++) {
					final int height;
					if (i == frameCount - 1) {
						height = to;
					} else {
						height = (int) (from + partation * i);
					}
					// Each step is posted to the view's thread because layout params must change
					// on the UI thread; frames are spaced by 10 ms sleeps.
					post(new Runnable() {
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
				// Runs on the background thread after all frames are posted, not after they are
				// applied.
				if (modifyOriginalHeaderHeight) {
					setOriginalHeaderHeight(to);
				}
			}
		}.start();
	}

	private void setOriginalHeaderHeight(int originalHeaderHeight) {
		this.mOriginalHeaderHeight = originalHeaderHeight;
	}

	public void setHeaderHeight(final int height,
			boolean modifyOriginalHeaderHeight) {
		if (modifyOriginalHeaderHeight) {
			setOriginalHeaderHeight(height);
		}
		setHeaderHeight(height);
	}

	/**
	 * Clamps to 0..full height and converts it to a top margin, e.g. full 200 and height 50 give
	 * margin -150, hiding 150 px above the layout.
	 */
	private void setHeaderHeight(int height) {
		if (height < 0) {
			height = 0;
		} else if (height > mOriginalHeaderHeight) {
			height = mOriginalHeaderHeight;
		}
		try {
			if (null != mHeader) {
				// Casts to this layout's LayoutParams type; any failure such as a mismatched
				// params type is logged instead of thrown.
				LayoutParams lps = (LayoutParams) mHeader
						.getLayoutParams();
				if (null != lps) {
					int margin = height - mOriginalHeaderHeight;
					lps.topMargin = margin;
					mHeader.requestLayout();
				}
			}
		} catch (Exception e) {
			Utils.log(TAG, "setHeaderHeight:" + e);
		}

	}

	@Override
	public void setOnTouchListener(OnTouchListener l) {
		this.touchListener = l;
	}
	
	
}
