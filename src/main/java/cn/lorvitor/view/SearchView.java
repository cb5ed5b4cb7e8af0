/*
 * Wraps one EditText in a horizontal layout and forwards the few EditText calls that callers need,
 * so the field's styling stays in this class.
 */
package cn.lorvitor.view;

import android.content.Context;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.lorvitor.app.Utils;

/**
 * A one-line search field on a light rounded background.
 */
public class SearchView extends LinearLayout {

    private EditText mEdit;

    public SearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER_VERTICAL);
        // A background given in XML is kept; the default rounded grey one is used only when none
        // was set.
        if (getBackground() == null)
            setBackgroundDrawable(Utils.getGradientDrawable(0xfff2f2f2, Utils.dip2px(4)));
        mEdit = new EditText(context);
        mEdit.setSingleLine(true);
        // A null background removes the EditText's own underline, so only the rounded parent
        // shows.
        mEdit.setBackgroundDrawable(null);
        // setTextSize(float) takes sp.
        mEdit.setTextSize(14);
        mEdit.setTextColor(0xff333333);
        mEdit.setHintTextColor(0xff999999);
        mEdit.setHint("搜索");
        int p = Utils.dip2px(8);
        mEdit.setPadding(p, 0, p, 0);
        addView(mEdit, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * The typed text without leading and trailing blanks.
     */
    public String getText() {
        return mEdit.getText().toString().trim();
    }

    public void setText(String text) {
        mEdit.setText(text);
    }

    /**
     * Puts the cursor after the text.
     */
    public void setSelectionEnd() {
        // Uses the length of the current text, so it works after setText with any text, including
        // an empty one.
        mEdit.setSelection(mEdit.getText().length());
    }

    /**
     * For example, IME_ACTION_SEARCH together with setOnEditorActionListener lets the keyboard's
     * action key start a search.
     */
    public void setImeOptions(int imeOptions) {
        mEdit.setImeOptions(imeOptions);
    }

    public void setOnEditorActionListener(TextView.OnEditorActionListener l) {
        mEdit.setOnEditorActionListener(l);
    }

    public void addTextChangedListener(TextWatcher watcher) {
        mEdit.addTextChangedListener(watcher);
    }
}
