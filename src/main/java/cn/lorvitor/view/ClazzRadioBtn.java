/*
 * A radio button for a class tab bar that styles itself in init. It uses a custom button drawable,
 * centered 17sp text, a divider drawable on its right and padding from a dimension resource. It
 * listens to its own check changes to switch the text between the checked and unchecked colors.
 */
package cn.lorvitor.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import cn.lorvitor.R;

/**
 * 课堂UI选择按钮
 */
public class ClazzRadioBtn extends RadioButton implements
		CompoundButton.OnCheckedChangeListener {
	public ClazzRadioBtn(Context context) {
		super(context);
		init();
	}

	public ClazzRadioBtn(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ClazzRadioBtn(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	// 字体大小
	private static final float size = 17f;
	// 选中字体颜色
	private static int checked = 0xFFDB620D;
	// 未选中字体颜色
	private static int unchecked = 0x99000000;
	/**
	 * The default of 30 is replaced in init by the dimension resource, in pixels, which is used
	 * for both the left padding and the drawable padding.
	 */
	private int padding = 30;

	void init() {
		padding = getResources().getDimensionPixelSize(R.dimen.v2class_padding);
		// The button registers itself as its own listener, so if other code sets a different
		// listener, the color switching stops.
		setOnCheckedChangeListener(this);
		setTextColor(unchecked);
		setButtonDrawable(R.drawable.clazz_radio_button);
		setGravity(Gravity.CENTER);
		setPadding(padding, 0, 0, 0);
		setCompoundDrawablePadding(padding);
		setTextSize(size);
		setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.diver_h, 0);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (isChecked)
			setTextColor(checked);
		else
			setTextColor(unchecked);
	}

	/**
	 * For the last button in a row: adds right padding and removes the divider drawable; false
	 * leaves the current look unchanged.
	 */
	public void setLLParams(boolean last) {
		if (last) {
			setPadding(padding, 0, padding, 0);
			setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		}
	}
}
