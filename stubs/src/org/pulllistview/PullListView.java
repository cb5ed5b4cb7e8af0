package org.pulllistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Stand-in for the pull list library's PullListView: a ListView with one pull-down refresh
 * header row and one load-more footer row (both built in code), so item positions start at 1
 * and an empty list holds 2 rows. Pulling the header down past a threshold and letting go calls
 * onRefresh; scrolling to the bottom, tapping the footer or pulling it up calls onLoadMore, until
 * stopLoadMore(true) says there is no more.
 */
public class PullListView extends ListView implements AbsListView.OnScrollListener {

    public interface IListViewListener {
        void onRefresh();

        void onLoadMore();
    }

    public interface KeyboardStateListener {
        void onKeyboardStateChanged();
    }

    private static final String PULL = "下拉刷新", RELEASE = "松开刷新", REFRESHING = "正在刷新...",
            MORE = "加载更多", LOADING = "正在加载...", NO_MORE = "没有更多了";

    private final TextView mHeader, mFooter;
    private final int mThreshold, mFooterHeight;
    private boolean mRefreshEnable = true, mLoadEnable = true, mGravity;
    private boolean mRefreshing, mLoading, mNoMore, mPulling;
    private float mLastY;
    private int mScrollState = SCROLL_STATE_IDLE;
    private IListViewListener mListener;
    private OnScrollListener mScrollListener;
    private KeyboardStateListener mKeyboardListener;

    public PullListView(Context context) {
        this(context, null);
    }

    public PullListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        mThreshold = (int) (60 * density);
        mFooterHeight = (int) (48 * density);
        mHeader = row(context, PULL, 0);
        mFooter = row(context, MORE, mFooterHeight);
        mFooter.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startLoadMore();
            }
        });
        addHeaderView((View) mHeader.getParent(), null, false);
        addFooterView((View) mFooter.getParent(), null, false);
        super.setOnScrollListener(this);
    }

    /** A centred text of the given height in a wrapper, so that the row can shrink to nothing. */
    private static TextView row(Context context, String text, int height) {
        LinearLayout wrapper = new LinearLayout(context);
        TextView tv = new TextView(context);
        tv.setGravity(Gravity.CENTER);
        tv.setTextColor(0xff888888);
        tv.setText(text);
        wrapper.addView(tv, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, height));
        return tv;
    }

    private static int height(View v) {
        return v.getLayoutParams().height;
    }

    private static void setHeight(View v, int height) {
        v.getLayoutParams().height = Math.max(height, 0);
        v.requestLayout();
    }

    public void setListViewListener(IListViewListener listener) {
        mListener = listener;
    }

    public void setPullRefreshEnable(boolean enable) {
        mRefreshEnable = enable;
        if (!enable && !mRefreshing) {
            setHeight(mHeader, 0);
        }
    }

    public void setPullLoadEnable(boolean enable) {
        mLoadEnable = enable;
        updateFooter();
    }

    /** Lets the list be pulled up past its end; it springs back when let go. */
    public void enableGravity() {
        mGravity = true;
    }

    /** The list sits above an input field: a change of its height (keyboard) is reported. */
    public void setBelowIsEditText(boolean belowIsEditText, KeyboardStateListener listener) {
        mKeyboardListener = belowIsEditText ? listener : null;
    }

    public void stopRefresh() {
        mRefreshing = false;
        mHeader.setText(PULL);
        setHeight(mHeader, 0);
    }

    public void stopLoadMore(boolean noMore) {
        mLoading = false;
        mNoMore = noMore;
        updateFooter();
    }

    /** True when there is no adapter or it has no rows besides the header and footer. */
    public boolean isDataEmpty() {
        ListAdapter adapter = getAdapter();
        return adapter == null || adapter.getCount() <= getHeaderViewsCount() + getFooterViewsCount();
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
        updateFooter();
    }

    @Override
    public void setOnScrollListener(OnScrollListener l) {
        mScrollListener = l;
    }

    private int footerRestHeight() {
        return mLoadEnable && !(mNoMore && isDataEmpty()) ? mFooterHeight : 0;
    }

    private void updateFooter() {
        mFooter.setText(mLoading ? LOADING : mNoMore ? NO_MORE : MORE);
        setHeight(mFooter, footerRestHeight());
    }

    private void startLoadMore() {
        if (!mLoadEnable || mLoading || mNoMore || isDataEmpty()) {
            return;
        }
        mLoading = true;
        updateFooter();
        if (mListener != null) {
            mListener.onLoadMore();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mLastY = ev.getRawY();
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                int dy = (int) ((ev.getRawY() - mLastY) / 2);
                mLastY = ev.getRawY();
                if (mRefreshEnable && !mRefreshing && getFirstVisiblePosition() == 0
                        && (height(mHeader) > 0 || dy > 0)) {
                    setHeight(mHeader, height(mHeader) + dy);
                    mHeader.setText(height(mHeader) >= mThreshold ? RELEASE : PULL);
                    setSelection(0);
                    mPulling = true;
                    return true;
                }
                int rest = footerRestHeight();
                if ((mGravity || mLoadEnable) && getLastVisiblePosition() == getCount() - 1
                        && (height(mFooter) > rest || dy < 0) && !isDataEmpty()) {
                    setHeight(mFooter, height(mFooter) - dy);
                    setSelectionFromTop(getCount() - 1, getHeight() - getPaddingBottom() - height(mFooter));
                    mPulling = true;
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mPulling) {
                    mPulling = false;
                    release();
                    // The gesture was a pull: the list must not take it as a tap on a row.
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(cancel);
                    cancel.recycle();
                    return true;
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    private void release() {
        if (!mRefreshing && height(mHeader) >= mThreshold) {
            mRefreshing = true;
            mHeader.setText(REFRESHING);
            setHeight(mHeader, mThreshold);
            if (mListener != null) {
                mListener.onRefresh();
            }
        } else if (!mRefreshing) {
            setHeight(mHeader, 0);
        }
        boolean more = height(mFooter) >= footerRestHeight() + mThreshold / 2;
        setHeight(mFooter, footerRestHeight());
        if (more) {
            startLoadMore();
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        mScrollState = scrollState;
        if (mScrollListener != null) {
            mScrollListener.onScrollStateChanged(view, scrollState);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (mScrollState != SCROLL_STATE_IDLE && firstVisibleItem + visibleItemCount >= totalItemCount) {
            startLoadMore();
        }
        if (mScrollListener != null) {
            mScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (mKeyboardListener != null && oldh != 0 && h != oldh) {
            mKeyboardListener.onKeyboardStateChanged();
        }
    }
}
