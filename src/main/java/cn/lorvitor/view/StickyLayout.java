/*
 * Only a holder for a nested callback interface; the class has no state or behaviour of its own.
 */
package cn.lorvitor.view;

import android.view.MotionEvent;

/**
 * Holds the question a collapsing header (MineLayout, ProfileLayout) asks the scrolling content
 * below it before it takes over a vertical drag.
 */
public class StickyLayout {

    public interface OnGiveUpTouchEventListener {
        /**
         * true when the content gives the drag (dy px since the touch went down) to the header,
         * e.g. its list is scrolled to the top or empty.
         */
        boolean giveUpTouchEvent(MotionEvent event, int dy);
    }
}
