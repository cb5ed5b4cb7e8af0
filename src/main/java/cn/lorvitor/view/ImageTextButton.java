/*
 * A button that draws a bitmap and a line of text side by side, centering the pair as one block
 * inside the view. Callers supply both through setTextAndresId, which decodes the bitmap and
 * schedules a redraw; onDraw then measures the text and places the bitmap at the left of the
 * block, a gap, and the text after it. Nothing extra is drawn while the text is empty; release
 * frees the bitmap.
 */
package cn.lorvitor.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * 图文按钮，将文字和图片居中放置
 */

public class ImageTextButton extends Button {
	private Rect rect;
	private String text;
	private Bitmap bmp;
	/**
	 * Gap in pixels between the bitmap's right edge and the text.
	 */
	private int bitmapPadding = 20;

	public ImageTextButton(Context context) {
		super(context);
		init();
	}

	public ImageTextButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ImageTextButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		rect = new Rect();
	}

	/**
	 * Both overloads replace the text and decode a new bitmap; postInvalidate allows calling from
	 * any thread.
	 */
	public void setTextAndresId(String text, int resId) {
		this.text = text;
		bmp = BitmapFactory.decodeResource(getResources(), resId);
		postInvalidate();
	}

	public void setTextAndresId(int textId, int resId) {
		this.text = getContext().getResources().getText(textId).toString();
		bmp = BitmapFactory.decodeResource(getResources(), resId);
		postInvalidate();
	}

	public void setBitmapPadding(int padding) {
		bitmapPadding = padding;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		TextPaint tp = getPaint();
		if (tp != null && !TextUtils.isEmpty(text)) {
			tp.getTextBounds(text, 0, text.length(), rect);
			final int textWidth = rect.right - rect.left;
			final int textHeight = rect.bottom - rect.top;
			final int bmpWidth = bmp.getWidth();
			final int bmpHeight = bmp.getHeight();
			final int contentWidth = textWidth + bmpWidth + bitmapPadding;
			// Baseline is the vertical center plus half the measured text height, so the text's
			// bounds are centered.
			final int y = (getHeight() - textHeight) / 2 + textHeight;
			// Example: width 300, text 80, bitmap 40, padding 20 give content 140, block start 80,
			// text x = 80 + 40 + 20 = 140, bitmap x = 80 minus right padding.
			final int x = (getWidth() - contentWidth) / 2 + bmpWidth
					+ bitmapPadding;
			canvas.drawText(text, x, y, tp);
			canvas.drawBitmap(bmp, (getWidth() - contentWidth) / 2
					- getPaddingRight(), (getHeight() - bmpHeight) / 2, tp);
		}
	}

	/**
	 * Recycles the bitmap and clears the reference so it can be reclaimed.
	 */
	public void release() {
		if (bmp != null) {
			bmp.recycle();
			bmp = null;
		}
	}
}
