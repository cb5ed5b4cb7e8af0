/*
 * Keeps a row of text tabs inside a horizontal scroll view in step with a ViewPager. setViewPager
 * registers a page listener; its scroll callback stores the current position and offset, scrolls
 * the row to centre the tab being left, and redraws. onDraw reads those two fields to slide the
 * indicator between a tab and the next one. Selecting a page only changes which tab gets the
 * selected text colour. notifyDataSetChanged rebuilds the tabs from the adapter and must be called
 * again when the adapter's pages change; the setters refresh styles or redraw on their own.
 */
package cn.lorvitor.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Tabs for a ViewPager, one per page, titled by the adapter's getPageTitle. A line (the
 * indicator) under the current tab follows the swipe, a thin underline runs along the bottom, and
 * a tap on a tab opens its page.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {

    /**
     * The scroll view's single child; each of its children is a tab TextView at its page's index.
     */
    private LinearLayout mTabs;
    private ViewPager mPager;
    private Paint mPaint = new Paint();

    /**
     * mPosition and mOffset are the page being left and how far (0 to 1) the swipe has gone toward
     * the next page, as reported by onPageScrolled. mSelected is the page whose tab gets the
     * selected colour.
     */
    private int mPosition;
    private float mOffset;
    private int mSelected;

    private boolean mShouldExpand = false;
    private int mTextSize = 14;// sp
    private int mTextColor = 0xff666666;
    private int mSelectedTextColor = Color.BLACK;
    private int mIndicatorColor = 0xff666666;
    private int mIndicatorHeight;
    private int mUnderlineColor = 0x1a000000;
    private int mUnderlineHeight = 1;
    private int mTabPadding;

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Makes a short row still stretch to the strip's width, which the expand mode relies on.
        setFillViewport(true);
        // A ViewGroup skips onDraw by default; this turns it on so the lines are drawn.
        setWillNotDraw(false);
        setHorizontalScrollBarEnabled(false);
        float density = getResources().getDisplayMetrics().density;
        // Defaults of a 2 dp indicator and 24 dp tab padding, converted with the display density.
        mIndicatorHeight = (int) (2 * density);
        mTabPadding = (int) (24 * density);
        mTabs = new LinearLayout(context);
        addView(mTabs, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setViewPager(ViewPager pager) {
        this.mPager = pager;
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float offset, int offsetPixels) {
                mPosition = position;
                mOffset = offset;
                View tab = mTabs.getChildAt(position);
                // Centres the tab: its left edge, plus the part of it already crossed, minus half
                // the free space. For tab left 200, width 100, strip width 400 and offset 0.5: 200
                // + 50 - 150 = 100. A negative result for the first tabs is clamped to 0 by the
                // scroll view.
                if (tab != null)
                    smoothScrollTo(tab.getLeft() + (int) (offset * tab.getWidth())
                            - (getWidth() - tab.getWidth()) / 2, 0);
                invalidate();
            }

            @Override
            public void onPageSelected(int position) {
                mSelected = position;
                updateTabStyles();
            }
        });
        // Starts from the pager's current page, because the listener only reports later changes.
        mPosition = mSelected = pager.getCurrentItem();
        // Builds no tabs if the pager has no adapter yet, so the adapter must be set first.
        notifyDataSetChanged();
    }

    /**
     * Rebuilds the tabs from the pager's adapter.
     */
    public void notifyDataSetChanged() {
        mTabs.removeAllViews();
        PagerAdapter adapter = mPager == null ? null : mPager.getAdapter();
        int count = adapter == null ? 0 : adapter.getCount();
        for (int i = 0; i < count; i++) {
            // A final copy, so each click listener keeps its own index.
            final int position = i;
            TextView tab = new TextView(getContext());
            // A null title from the adapter shows as an empty tab.
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setSingleLine(true);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mPager.setCurrentItem(position);
                }
            });
            // In expand mode every tab gets zero width and equal weight, so the tabs split the
            // width. Otherwise each tab is as wide as its text plus padding.
            mTabs.addView(tab, mShouldExpand
                    ? new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f)
                    : new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        }
        // Applies the size, colour and padding, which the loop above leaves at their defaults.
        updateTabStyles();
    }

    private void updateTabStyles() {
        for (int i = 0; i < mTabs.getChildCount(); i++) {
            TextView tab = (TextView) mTabs.getChildAt(i);
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, mTextSize);
            tab.setTextColor(i == mSelected ? mSelectedTextColor : mTextColor);
            tab.setPadding(mTabPadding, 0, mTabPadding, 0);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int h = getHeight();
        mPaint.setColor(mUnderlineColor);
        // The underline spans the whole tab row, which may be wider than the visible strip.
        canvas.drawRect(0, h - mUnderlineHeight, mTabs.getWidth(), h, mPaint);
        View tab = mTabs.getChildAt(mPosition);
        if (tab == null)
            return;
        float left = tab.getLeft(), right = tab.getRight();
        View next = mTabs.getChildAt(mPosition + 1);
        // The indicator moves only while a next tab exists and the swipe has started.
        if (next != null && mOffset > 0f) {
            // A linear blend: tab 0..100, next tab 100..200 and offset 0.25 give 25..125.
            left += mOffset * (next.getLeft() - left);
            right += mOffset * (next.getRight() - right);
        }
        mPaint.setColor(mIndicatorColor);
        canvas.drawRect(left, h - mIndicatorHeight, right, h, mPaint);
    }

    /**
     * true: the tabs share the whole width equally.
     */
    public void setShouldExpand(boolean shouldExpand) {
        this.mShouldExpand = shouldExpand;
        // The tabs are rebuilt because their layout params are fixed when each tab is added.
        if (mPager != null)
            notifyDataSetChanged();
    }

    /**
     * Tab text size in sp.
     */
    public void setTextSize(int textSizeSp) {
        this.mTextSize = textSizeSp;
        updateTabStyles();
    }

    public void setTextColor(int color) {
        this.mTextColor = color;
        updateTabStyles();
    }

    public void setSelectedTextColorResource(int resId) {
        this.mSelectedTextColor = getResources().getColor(resId);
        updateTabStyles();
    }

    public void setIndicatorColorResource(int resId) {
        this.mIndicatorColor = getResources().getColor(resId);
        invalidate();
    }

    /**
     * Height in px.
     */
    public void setIndicatorHeight(int px) {
        this.mIndicatorHeight = px;
        invalidate();
    }

    /**
     * Height in px.
     */
    public void setUnderlineHeight(int px) {
        this.mUnderlineHeight = px;
        invalidate();
    }

    /**
     * Left and right padding of each tab, in px.
     */
    public void setTabPaddingLeftRight(int px) {
        this.mTabPadding = px;
        updateTabStyles();
    }
}
