/*
 * Draws an extra text, such as a percentage, in white near the right edge of a radio button, on
 * top of its normal drawing. setPercent stores the text and measures its bounds with the paint.
 * onDraw places the text using those cached sizes.
 */
package cn.lorvitor.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.CompoundButton;
import android.widget.RadioButton;

public class VoteRadioButton extends RadioButton {

	private String percent;
	private TextPaint paint;
	private int txtWidth;
	private int txtHeight;

	public VoteRadioButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public VoteRadioButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public VoteRadioButton(Context context) {
		super(context);
		init();
	}

	/**
	 * The paint copies the button's text size once here; later text size changes don't reach it.
	 */
	private void init() {
		paint = new TextPaint();
		paint.setAntiAlias(true);
		paint.setTextSize(this.getTextSize());
		paint.setColor(Color.WHITE);
		this.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
			}
		});
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (percent != null) {
			// right-aligned inside the padding
			int x = this.getWidth() - this.getPaddingRight() - txtWidth;
			int y = (this.getHeight() - txtHeight) / 2;
			canvas.drawText(percent, x, y, paint);
		}
	}

	/**
	 * Measures once so onDraw doesn't have to; a null argument throws at length(), and no redraw
	 * is requested here.
	 */
	public void setPercent(String percent) {
		this.percent = percent;
		Rect rect = new Rect();
		paint.getTextBounds(percent, 0, percent.length(), rect);
		txtWidth = rect.right - rect.left;
		txtHeight = rect.top - rect.bottom;
	}
}
