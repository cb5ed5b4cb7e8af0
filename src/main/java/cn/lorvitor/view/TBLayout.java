/*
 * Measures every child to exactly its own size and lays the children out in a column, so the
 * scroll offset chooses the visible screen: 0 for the header, one height for the footer. Touches
 * pass through to the children until startsDrag accepts a vertical move. onInterceptTouchEvent
 * then takes the gesture, and onTouchEvent scrolls with the finger. On release the Scroller
 * animates to the chosen screen, driven by computeScroll. mScreen is the state kept between
 * gestures and layouts.
 */
package cn.lorvitor.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * Two screens one above the other, each as high as this layout: the first child (header, e.g. the
 * article) and the second child (footer, e.g. the comment tabs). Dragging up at the end of the
 * header slides the footer in; dragging down at the top of the footer slides the header back. The
 * OnPullListener tells whether those ends are reached.
 */
public class TBLayout extends ViewGroup {

    public interface OnPullListener {
        /** true when the header's content is scrolled to its bottom */
        boolean headerFootReached(MotionEvent event);

        /** true when the footer's content is scrolled to its top */
        boolean footerHeadReached(MotionEvent event);
    }

    public interface OnContentChangedListener {
        void onContentChanged(int screen);
    }

    public static final int SCREEN_HEADER = 0;
    public static final int SCREEN_FOOTER = 1;

    private OnPullListener mPullListener;
    /**
     * Index of the screen shown or being settled on; multiplied by the height, it gives the target
     * scroll offset.
     */
    private int mScreen = SCREEN_HEADER;
    private Scroller mScroller;
    private int mTouchSlop;
    private float mDownX, mDownY, mLastY;
    private boolean mDragging;

    public TBLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScroller = new Scroller(context);
        // Moves shorter than this are not treated as drags.
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnPullListener(OnPullListener l) {
        this.mPullListener = l;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
        }
        setMeasuredDimension(w, h);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int h = b - t;
        for (int i = 0; i < getChildCount(); i++) {
            // Child i occupies i*h to (i+1)*h; with h = 800 the footer spans 800 to 1600. Children
            // past the second are laid out lower still, but scrolling never goes past one height.
            getChildAt(i).layout(0, i * h, r - l, (i + 1) * h);
        }
        // Left alone while an animation runs. Otherwise the offset is reset to the current screen,
        // which keeps it right after a size change.
        if (mScroller.isFinished())
            scrollTo(0, mScreen * h);
    }

    /**
     * Whether a move of dy (from the touch-down) starts sliding to the other screen.
     */
    private boolean startsDrag(MotionEvent ev) {
        float dy = ev.getY() - mDownY;
        // Rejects moves within the touch slop, moves that are more horizontal than vertical, and
        // layouts with fewer than two children.
        if (Math.abs(dy) <= mTouchSlop || Math.abs(dy) < Math.abs(ev.getX() - mDownX)
                || getChildCount() < 2)
            return false;
        // From the header only an upward move (negative dy) counts, and only once the header's
        // content is at its end. With no listener, any such move counts.
        if (mScreen == SCREEN_HEADER)
            return dy < 0 && (mPullListener == null || mPullListener.headerFootReached(ev));
        // The mirror case on the footer: a downward move while its content is at the top.
        return dy > 0 && (mPullListener == null || mPullListener.footerHeadReached(ev));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = mLastY = ev.getY();
                // Reset on every new gesture, so a previous drag does not carry over.
                mDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mDragging && startsDrag(ev)) {
                    mDragging = true;
                    // mLastY moves to the point where the drag begins, so the first scroll step
                    // does not jump by the slop already travelled.
                    mLastY = ev.getY();
                }
                break;
            default:
                break;
        }
        // Returning true takes the rest of the gesture from the child, which receives
        // ACTION_CANCEL.
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = mLastY = ev.getY();
                // Accepting ACTION_DOWN keeps the gesture coming here when no child consumes it.
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!mDragging) {
                    mDragging = startsDrag(ev);
                    mLastY = ev.getY();
                } else {
                    // A finger moving up (lower Y) raises the scroll offset, showing more of the
                    // footer.
                    int y = getScrollY() + (int) (mLastY - ev.getY());
                    // Clamped between the header's and the footer's offsets, so the drag never
                    // goes past either end.
                    scrollTo(0, Math.max(0, Math.min(getHeight(), y)));
                    mLastY = ev.getY();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mDragging) {
                    // a sixth of the height decides whether the other screen is taken
                    int moved = Math.abs(getScrollY() - mScreen * getHeight());
                    if (moved > getHeight() / 6)
                        mScreen = 1 - mScreen;
                    int dy = mScreen * getHeight() - getScrollY();
                    // Animates the rest of the way in 300 ms; computeScroll applies each step.
                    mScroller.startScroll(0, getScrollY(), 0, dy, 300);
                    invalidate();
                }
                mDragging = false;
                return true;
            default:
                return true;
        }
    }

    @Override
    public void computeScroll() {
        if (mScroller.computeScrollOffset()) {
            scrollTo(0, mScroller.getCurrY());
            // Keeps asking for frames until the Scroller reports that it has finished.
            postInvalidate();
        }
    }
}
