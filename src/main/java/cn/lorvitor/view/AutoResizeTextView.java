/*
 * Draws its text itself in white, in place of TextView's normal drawing, since super.onDraw is
 * never called. Before each draw, computeSize lowers the paint's text size one unit at a time
 * until the measured text fits the padded width. The text is drawn at the left edge, or centered
 * horizontally after setDrawToCenter.
 */
package cn.lorvitor.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import cn.lorvitor.app.Utils;

public class AutoResizeTextView extends TextView{
	private Paint paint;
	private Rect rect;
	public AutoResizeTextView(Context context) {
		super(context);
	}

	public AutoResizeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AutoResizeTextView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	int gravity = Gravity.NO_GRAVITY;
	@Override
	protected void onDraw(Canvas canvas) {
		// Nothing is drawn before layout has given the view a width.
		if(getWidth() ==0)
			return;
		
		if(paint == null)
			paint = getPaint();
		if(rect == null){
			rect = new Rect();
		}
		paint.setColor(Color.WHITE);
		computeSize();
		float x = 0;
		// Baseline: integer half of the height plus the text's bounds height, raised by 5
		// density-scaled pixels. Example: height 100, bounds 30 tall, density 2 gives 130 / 2 − 10
		// = 55.
		float y = (getHeight() + (rect.bottom - rect.top)) / 2 - 5 * Utils.DENSITY;
		if(gravity == Gravity.CENTER_HORIZONTAL){
			 // Centering uses the full view width, not the width inside the padding.
			 x = (getWidth()-(rect.right - rect.left))/2;
		}
		canvas.drawText(getText().toString(), x, y, paint);
	}
	
	// Shrinks the text size one step at a time until the text fits the available width
	private void computeSize(){
		paint.getTextBounds(getText().toString(), 0, getText().toString().length(), rect);
		int tvW = getWidth() - getPaddingLeft() - getPaddingRight();
		int txtW = rect.right - rect.left;
		if(txtW > tvW){
			// Each too-wide pass lowers the size by one and measures again recursively, so text
			// that is far too wide takes one call per unit.
			float txtSize = paint.getTextSize()-1;
			paint.setTextSize(txtSize);
			computeSize();
		}
	}
	public void setDrawToCenter(){
		gravity = Gravity.CENTER_HORIZONTAL;
	}
}
