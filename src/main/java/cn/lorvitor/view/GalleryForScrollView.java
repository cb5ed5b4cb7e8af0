/*
 * A Gallery meant to sit inside a scrolling parent. It intercepts a gesture only when horizontal
 * movement clearly outweighs vertical movement. Each fling moves exactly one item through the key
 * handler.
 */
package cn.lorvitor.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Gallery;

public class GalleryForScrollView extends Gallery {

	private float gTouchStartX;
	private float gTouchStartY;
	
	public GalleryForScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public GalleryForScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GalleryForScrollView(Context context) {
		super(context);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		boolean intercepted = false;

		float touchDistancesX, touchDistancesY;
		switch (ev.getAction()) {

		// down
		case MotionEvent.ACTION_DOWN:
			gTouchStartX = ev.getX();
			gTouchStartY = ev.getY();
			// DOWN is passed to the Gallery's own touch handling so it already has the start point
			// if it later intercepts, while false is still returned so children receive the event.
			super.onTouchEvent(ev);
			break;

		// gallery move
		case MotionEvent.ACTION_MOVE:
			touchDistancesX = Math.abs(ev.getX() - gTouchStartX);
			touchDistancesY = Math.abs(ev.getY() - gTouchStartY);
			// Intercepts only while |dy| × 2 < |dx|. Example: dx 30, dy 10 gives 20 < 30, so it
			// intercepts; dx 30, dy 15 gives 30 ≥ 30, so it does not.
			if (!(touchDistancesY * 2 >= touchDistancesX))
				intercepted = true;
			else {
				intercepted = false;
			}
			break;
		}
		return intercepted;
	}
	
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// 如果大于0说明是向 ->滑动  应该显示左边的
		if(e2.getX() > e1.getX()){
			// Velocity is ignored and a null key event is passed; each key step moves one item, so
			// a fast fling never skips items.
			onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, null);
		}else{
			onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, null);
		}
		return false;
	}
}
