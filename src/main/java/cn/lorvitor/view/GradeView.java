/*
 * Styles itself in the constructor, so a layout only needs the tag and the text. setColor later
 * changes the badge colour by replacing the background.
 */
package cn.lorvitor.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import cn.lorvitor.app.Utils;

/**
 * The user's level ("Lv.3"): small white text on a rounded badge of the level's colour.
 */
public class GradeView extends TextView {

    public GradeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTextColor(Color.WHITE);
        // setTextSize(float) takes sp.
        setTextSize(10);
        setGravity(Gravity.CENTER);
        setSingleLine(true);
        int p = Utils.dip2px(4);
        setPadding(p, 0, p, 0);
        setColor(0xff999999);
    }

    public void setColor(int color) {
        // The 3 dp radius is converted to px, because getGradientDrawable takes px.
        setBackgroundDrawable(Utils.getGradientDrawable(color, Utils.dip2px(3)));
    }
}
