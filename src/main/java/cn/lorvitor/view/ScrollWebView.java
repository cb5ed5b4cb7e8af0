/*
 * Passes each scroll change to one listener. From onDraw it also sends an extra call, with old and
 * new positions equal, whenever the page's content height changes. A listener that checks for the
 * end of the page is therefore asked again after the page grows or loads, even with no scrolling.
 */
package cn.lorvitor.view;

import android.content.Context;
import android.graphics.Canvas;
import android.webkit.WebView;

/**
 * A WebView that reports its scrolling, and also a change of the page's height (with unchanged
 * positions), so a page too short to scroll is seen as scrolled to its end.
 */
public class ScrollWebView extends WebView {

    public interface ScrollInterface {
        void onScrollChanged(int l, int t, int oldl, int oldt);
    }

    private ScrollInterface mListener;
    /**
     * The last content height reported. It starts at 0, so the first drawn page that has content
     * triggers a call.
     */
    private int mContentHeight;

    public ScrollWebView(Context context) {
        super(context);
    }

    public void setOnCustomScrollChangeListener(ScrollInterface l) {
        this.mListener = l;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (mListener != null)
            mListener.onScrollChanged(l, t, oldl, oldt);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mListener != null && getContentHeight() != mContentHeight) {
            mContentHeight = getContentHeight();
            // Old and new positions are equal here, which lets a listener tell this call apart
            // from a real scroll.
            mListener.onScrollChanged(getScrollX(), getScrollY(), getScrollX(), getScrollY());
        }
    }
}
