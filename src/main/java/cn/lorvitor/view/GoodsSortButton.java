/*
 * A sort-order radio button that draws an up or down arrow bitmap just right of its centered text
 * and flips the arrow each time it is clicked while already checked. The first click on an
 * unchecked button only checks it: the overridden toggle sets a marker, and onClick then cancels
 * that click's counter increment. The parity of the click counter picks the arrow, and onDraw and
 * getDirection both derive the direction from it and the checked state. Outside code listens
 * through setOutClickListener, which onClick forwards to after updating the counter.
 */
package cn.lorvitor.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RadioButton;

import cn.lorvitor.R;

public class GoodsSortButton extends RadioButton implements View.OnClickListener{
    public static final int DIRECTION_UP = 1;
    public static final int DIRECTION_DOWN = 2;
    /**
     * The 2 bitmaps are drawn while checked and the 1 bitmaps while unchecked; the up pair is used
     * when flag is odd.
     */
    private Bitmap up1, up2, down1, down2;
    /**
     * Counts direction flips; only its parity matters, so 0 means down and 1 means up.
     */
    private int flag = 0;
    private int direction = DIRECTION_DOWN;
    private Paint paint;
    private Rect textBounds;
    /**
     * Set by toggle when a click is about to check the button, so the following onClick undoes its
     * increment and the first selection keeps the current direction.
     */
    private boolean change = false;
    /**
     * External listener; kept apart because the button registers itself as its own click listener.
     */
    private View.OnClickListener outL;

    public GoodsSortButton(Context context) {
        super(context);
        initBitmap();
    }

    public GoodsSortButton(Context context, AttributeSet attrs) throws Exception {
        super(context, attrs);
        initBitmap();
    }

    public GoodsSortButton(Context context, AttributeSet attrs,
                           int defStyle) throws Exception {
        super(context, attrs, defStyle);
        initBitmap();
    }

    /**
     * Called from every constructor; setting this as the click listener means outside callers must
     * use setOutClickListener or they replace the direction logic.
     */
    void initBitmap() {
        up1 = BitmapFactory.decodeResource(getResources(), R.drawable.arrow_up1);
        up2 = BitmapFactory.decodeResource(getResources(), R.drawable.arrow_up2);
        down1 = BitmapFactory.decodeResource(getResources(), R.drawable.arrow_down1);
        down2 = BitmapFactory.decodeResource(getResources(), R.drawable.arrow_down2);
        paint = new Paint();
        paint.setAntiAlias(true);
        textBounds = new Rect();
        setOnClickListener(this);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int os;
        paint.setTextSize(getTextSize());
        paint.getTextBounds(getText().toString(), 0, getText().length(), textBounds);
        int width = getWidth();
        int tw = textBounds.width();
        // The arrow sits 10 px right of the centered text's right edge, e.g. width 200 and text
        // width 60 give x = 100 + 30 + 10 = 140; vertically it is centered plus 2 px.
        int oriw = width / 2 + tw / 2 + 10;
        if (isChecked()) {
            if (flag % 2 == 1) {
                os = getHeight() - up2.getHeight();
                canvas.drawBitmap(up2, oriw, os / 2 + 2, paint);
                direction = DIRECTION_UP;
            } else {
                os = getHeight() - down2.getHeight();
                canvas.drawBitmap(down2, oriw, os / 2 + 2, paint);
                direction = DIRECTION_DOWN;
            }
        } else {
            if (flag % 2 == 1) {
                os = getHeight() - up1.getHeight();
                canvas.drawBitmap(up1, oriw, os / 2 + 2, paint);
                direction = DIRECTION_UP;
            } else {
                os = getHeight() - down1.getHeight();
                canvas.drawBitmap(down1, oriw, os / 2 + 2, paint);
                direction = DIRECTION_DOWN;
            }
        }
    }

    /**
     * Recomputes the direction from flag parity, so it is correct even before the first draw; both
     * checked branches give the same result.
     */
    public int getDirection() {
        if (isChecked()) {
            if (flag % 2 == 1) {
                direction = DIRECTION_UP;
            } else {
                direction = DIRECTION_DOWN;
            }
        } else {
            if (flag % 2 == 1) {
                direction = DIRECTION_UP;
            } else {
                direction = DIRECTION_DOWN;
            }
        }
        return direction;
    }

    @Override
    public void onClick(View arg0) {
        // Example: flag 0 unchecked, first click checks (toggle sets change) so flag goes 1 then
        // back to 0, staying down; the next click makes it 1 (up), the next 2 (down).
        if (isChecked()) {
            flag++;
            if (change) {
                flag--;
                change = false;
            }
            postInvalidate();
        }
        if (outL != null) {
            outL.onClick(arg0);
        }
    }

    @Override
    public void toggle() {
        // Overriding toggle means a click never unchecks the button; it only checks an unchecked
        // one and flags that transition for onClick.
        if (!isChecked()) {
            change = true;
            setChecked(true);
        }
    }
    
    public void setOutClickListener(OnClickListener l) {
        outL = l;
    }
}
