/*
 * Static helpers that find fixed child views inside a custom toolbar layout by id, then set their
 * text, image or click listener and return the view so callers can adjust it further.
 */
package cn.lorvitor.view.toolbar;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.lorvitor.R;

public class Toolbar3 {


    public static View setLeftClickListener(Toolbar toolbar, View.OnClickListener l) {
        View button = toolbar.findViewById(R.id.toolBar_return);
        button.setOnClickListener(l);
        return button;
    }

    public static TextView setTitle(Toolbar toolbar, String title) {
        TextView tv = (TextView) toolbar.findViewById(R.id.toolBar_title);
        tv.setText(title);
        return tv;
    }

    public static ImageButton setRightClickListener(Toolbar toolbar, int res, View.OnClickListener l) {
        ImageButton button = (ImageButton) toolbar.findViewById(R.id.toolBar_menu);
        button.setOnClickListener(l);
        button.setImageResource(res);
        return button;
    }

    /**
     * Uses the same id as the image overload but casts it to Button, so callers must pick the
     * overload that matches the view type in the inflated layout or the cast throws; a null label
     * shows as "null".
     */
    public static Button setRightClickListener(Toolbar toolbar, String res, View.OnClickListener l) {
        Button button = (Button) toolbar.findViewById(R.id.toolBar_menu);
        button.setOnClickListener(l);
        button.setText(res + "");
        return button;
    }

}
