/*
 * Builds one CompoundButton child per text and arranges the children in rows that wrap at the
 * available width, with the same gap between items and between rows. Each button's click listener
 * keeps the index it had when added, and setItemChecked addresses children by index, so options
 * are meant only to be appended. onMeasure and onLayout apply the same wrapping rule, so the
 * measured height matches the rows actually laid out.
 */
package org.talbetra;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import java.util.List;

/**
 * Options laid out left to right, wrapping onto as many lines as they need. In single choice
 * mode (radio buttons) one option is checked at a time; otherwise each one toggles (check boxes).
 * Only a user's tap reaches the OnCheckedChangedListener, setItemChecked does not.
 */
public class MultiLineRadioGroup extends ViewGroup {

    public interface OnCheckedChangedListener {
        void onItemChecked(MultiLineRadioGroup group, int position, boolean checked);
    }

    private boolean mSingle = true;
    /**
     * -1 means no option is chosen yet; the value is kept only in single choice mode.
     */
    private int mChecked = -1;
    private int mSpace;
    private OnCheckedChangedListener mListener;

    public MultiLineRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The gap in pixels is 8 dp times the density, for example 24 px at density 3.
        mSpace = (int) (8 * getResources().getDisplayMetrics().density);
    }

    /**
     * true: single choice; call it before addAll.
     */
    public void setChoiceMode(boolean single) {
        this.mSingle = single;
    }

    public void setOnCheckChangedListener(OnCheckedChangedListener l) {
        this.mListener = l;
    }

    /**
     * Adds one option per text.
     */
    public void addAll(List<String> texts) {
        for (String text : texts) {
            final CompoundButton btn = mSingle ? new RadioButton(getContext())
                    : new CheckBox(getContext());
            // The index is the child count before this button is added, so a first addAll numbers
            // options 0, 1, 2 and a second call continues from 3.
            final int position = getChildCount();
            btn.setText(text);
            btn.setEnabled(isEnabled());
            btn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A CheckBox has already toggled itself when onClick runs, so isChecked
                    // reports the new state.
                    if (!mSingle) {
                        if (mListener != null)
                            mListener.onItemChecked(MultiLineRadioGroup.this, position,
                                    btn.isChecked());
                    } else if (position != mChecked) {
                        setItemChecked(position);
                        if (mListener != null)
                            mListener.onItemChecked(MultiLineRadioGroup.this, position, true);
                    }
                }
            });
            addView(btn);
        }
    }

    /**
     * Checks the option at position (in single choice mode unchecks the others).
     */
    public void setItemChecked(int position) {
        if (position < 0 || position >= getChildCount())
            return;
        if (mSingle) {
            for (int i = 0; i < getChildCount(); i++)
                ((CompoundButton) getChildAt(i)).setChecked(i == position);
            mChecked = position;
        } else {
            ((CompoundButton) getChildAt(position)).setChecked(true);
        }
    }

    /**
     * Also enables or disables every option.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        for (int i = 0; i < getChildCount(); i++)
            getChildAt(i).setEnabled(enabled);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // With no width limit every option stays on one line; otherwise a line is the width inside
        // the padding.
        int max = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? Integer.MAX_VALUE : width - getPaddingLeft() - getPaddingRight();
        int x = 0, lineHeight = 0, height = 0, used = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE)
                continue;
            // Each child is measured no wider than one line, and Math.max keeps the spec
            // non-negative when the padding exceeds the width.
            child.measure(MeasureSpec.makeMeasureSpec(Math.max(0, max), MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            int w = child.getMeasuredWidth();
            // A new row starts only when the current line already holds an item, so an option
            // wider than max still gets a row of its own. With max 300, a gap of 24 and widths 120
            // and 200, x is 144 after the first, and 144 + 200 > 300 wraps the second.
            if (x > 0 && x + w > max) {
                height += lineHeight + mSpace;
                x = lineHeight = 0;
            }
            x += w + mSpace;
            // used is the widest row without its trailing gap, and it becomes the wrap_content
            // width.
            used = Math.max(used, x - mSpace);
            lineHeight = Math.max(lineHeight, child.getMeasuredHeight());
        }
        height += lineHeight + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(used + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The same rule as onMeasure in the group's own coordinates: rows start at the left
        // padding and end at the width minus the right padding.
        int max = r - l - getPaddingRight();
        int x = getPaddingLeft(), y = getPaddingTop(), lineHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE)
                continue;
            int w = child.getMeasuredWidth(), h = child.getMeasuredHeight();
            if (x > getPaddingLeft() && x + w > max) {
                y += lineHeight + mSpace;
                x = getPaddingLeft();
                lineHeight = 0;
            }
            child.layout(x, y, x + w, y + h);
            x += w + mSpace;
            lineHeight = Math.max(lineHeight, h);
        }
    }
}
