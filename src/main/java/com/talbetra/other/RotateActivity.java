/*
 * Lets a subclass follow the device sensor between portrait and landscape, while a button can
 * force the other orientation until the device is physically turned to match. An
 * OrientationEventListener, enabled in onCreate and disabled in onDestroy, requests the
 * orientation from the sensor angle; mClick, mClickLand and mClickPort hold a forced choice so the
 * next reading does not undo it.
 */
package com.talbetra.other;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

public class RotateActivity extends Activity {
	private OrientationEventListener mOrientationListener;
	private boolean mIsLand = false;
	private boolean mClick = false;
	private boolean mClickLand = true;
	private boolean mClickPort = true;
	private OnOrientationChangeListener onClickOrientationListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startListener();
	}

	private final void startListener() {
		mOrientationListener = new OrientationEventListener(this) {
			@Override
			public void onOrientationChanged(int rotation) {
				// Readings of 0–30 and 330–359 count as portrait, 230–310 as landscape; other
				// angles, and -1 for an unknown reading, change nothing.
				if (((rotation >= 0) && (rotation <= 30)) || (rotation >= 330)) {
					if (mClick) {
						// Example: the button forced landscape while the phone is upright, so
						// mIsLand is true and mClickLand false; upright readings are ignored until
						// the phone turns to landscape, which clears mClick in the branch below.
						if ((!mIsLand) || (mClickLand)) {
							mClickPort = true;
							mClick = false;
							mIsLand = false;
						}
					} else if (mIsLand) {
						if (onClickOrientationListener != null) {
							onClickOrientationListener.portrait();
						}
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
						mIsLand = false;
						mClick = false;
					}
				} else if (((rotation >= 230) && (rotation <= 310))) {
					if (mClick) {
						if ((mIsLand) || (mClickPort)) {
							mClickLand = true;
							mClick = false;
							mIsLand = true;
						}
					} else if (!mIsLand) {
						if (onClickOrientationListener != null) {
							onClickOrientationListener.landscape();
						}
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
						mIsLand = true;
						mClick = false;
					}
				}
			}
		};
		mOrientationListener.enable();
	}

	/**
	 * Must be called by the subclass to attach the toggle; each click flips the requested
	 * orientation and marks it as forced.
	 */
	public void setButtonAndListener(Button btn, OnOrientationChangeListener l) {
		this.onClickOrientationListener = l;
		btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mClick = true;
				if (!mIsLand) { // 正在竖屏
					if (onClickOrientationListener != null) {
						onClickOrientationListener.landscape();
					}
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					mIsLand = true;
					mClickLand = false;
				} else {
					if (onClickOrientationListener != null) {
						onClickOrientationListener.portrait();
					}
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					mIsLand = false;
					mClickPort = false;
				}

			}
		});
	}

	public interface OnOrientationChangeListener {
		/**
		 * landscape
		 */
		void landscape();

		/**
		 * portrait
		 */
		void portrait();

	}

	@Override
	protected void onDestroy() {
		if (mOrientationListener != null) {
			mOrientationListener.disable();
		}
		super.onDestroy();
	}

}
