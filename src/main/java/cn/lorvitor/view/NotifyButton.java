/*
 * A button that can draw a rounded badge with short notification text, either pinned to its right
 * edge or placed right after the button's own text. setNotiText stores the badge text and a style
 * flag and schedules a redraw, and onDraw picks the placement and color from the flag. The badge
 * is at least a fixed width and grows with its text; its height and corner radius come from dip
 * values converted at init.
 */
package cn.lorvitor.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.Button;

import cn.lorvitor.app.Utils;

public class NotifyButton extends Button{
    /**
     * -1 draws no badge, 0 draws the right-edge badge, 1 draws the badge after the text; other
     * values also draw none.
     */
    private int flag = -1;
    private RectF rectF;
    private TextPaint tp;
    private String mNotiText;
    /**
     * Minimum badge width in pixels; height and radius are set in init.
     */
    private int notiWidth = 40;
    private int notiHeight = 0;
    private int radius = 0;
    
    public NotifyButton(Context context) {
        super(context);
        init();

    }

    public NotifyButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public NotifyButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }
    
    protected void init() {
    	tp = new TextPaint();
		tp.setColor(Color.RED);
		tp.setAntiAlias(true);
		tp.setTextSize(10*Utils.DENSITY);
		rectF = new RectF();
    	
    	radius = Utils.dip2px(8);
    	notiHeight = Utils.dip2px(18);
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
        if (flag == 0) {
        	tp.setColor(0xfffa4b25);
        	float textWidth = tp.measureText(mNotiText);
        	int size = notiWidth;
        	// Wider text replaces the minimum with text width plus radius, e.g. radius 16 and text
        	// 50 give 66, while text 30 keeps 40.
        	if (size < textWidth) {
        		size = (int) (radius + textWidth);
        	}
        	// The right edge reaches one radius past the content area, so the badge overlaps into
        	// the right padding.
        	rectF.right = getWidth() - getPaddingRight() - getCompoundPaddingRight() + radius;
        	rectF.left = rectF.right - size;
        	rectF.top = (getHeight() - notiHeight) / 2;
        	rectF.bottom = rectF.top + notiHeight;
        	
        	canvas.drawRoundRect(rectF, radius, radius, tp);
        	
        	tp.setColor(Color.WHITE);
        	// Uses average character width as an approximate text height, so mNotiText must be
        	// non-null and non-empty when a badge is drawn.
        	int textHeight = (int) (textWidth / mNotiText.length());
        	// Centers the text horizontally in the badge and sets the baseline slightly below the
        	// badge's vertical center.
        	canvas.drawText(mNotiText, (rectF.right + rectF.left) / 2 - textWidth / 2, (rectF.bottom + rectF.top) / 2 + textHeight/2 + 1, tp);
        } else if (flag == 1) {
        	float textWidth = getPaint().measureText(getText().toString());
        	
        	tp.setColor(0xff00afe9);
        	float textWidthNoti = tp.measureText(mNotiText);
        	
        	int size = notiWidth;
        	if (size < textWidthNoti) {
        		size = (int) (radius + textWidthNoti);
        	}
        	
        	// Starts the badge where the button's text ends, measured with the button's own paint.
        	rectF.left = getPaddingLeft() + getCompoundPaddingLeft() + textWidth;
        	rectF.right = rectF.left + size;
        	rectF.top = (getHeight() - notiHeight) / 2;
        	rectF.bottom = rectF.top + notiHeight;
        	
        	canvas.drawRoundRect(rectF, radius, radius, tp);
        	
        	tp.setColor(Color.WHITE);
        	int textHeight = (int) (textWidthNoti / mNotiText.length());
        	canvas.drawText(mNotiText, (rectF.right + rectF.left) / 2 - textWidthNoti / 2, (rectF.bottom + rectF.top) / 2 + textHeight/2 + 1, tp);
        }
    }

    /**
     * Any thread may call this since it redraws through postInvalidate.
     */
    public void setNotiText(String text, int flag) {
    	mNotiText = text;
    	this.flag = flag;
        postInvalidate();
    }
}
