/*
 * Shows a chosen view inside a tinted FrameLayout container hosted by a translucent, title-less
 * Dialog, centered and wrap-sized by default. Most setters only store options and return this for
 * chaining, while the background setters change the container at once. show() builds a fresh
 * Dialog on each call and applies cancelability, touch-outside dismissal, gravity and size at that
 * moment, so options changed afterwards wait for the next show(). The showing flag is set by
 * show() and cleared by dismiss() or by the Dialog's own dismiss callback, which also forwards to
 * the caller's listener. A content view must be set before show().
 */
package com.talbetra.easydialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;

/**
 * EasyDialog
 * 非常简单的Dialog,默认居中显示
 * 
 */
public class EasyDialog {

    /**
     * 默认背景暗灰色
     */
    private static final int DEFAULT_BACKGROUND_COLOR = 0x88000000;

    /**
     * touching the container dismisses the dialog
     */
    private boolean canceledOnTouchOutside;

    /**
     * easy dialog container
     */
    private FrameLayout mContainer;

    /**
     * easy dialog content view
     */
    private View mContentView;

    /**
     * easy dialog container context activity
     */
    private Activity mActivity;

    /**
     * easy dialog
     */
    private Dialog dialog;

    /**
     * Passed to the Dialog in show(); back-key cancellation stays off unless set, since booleans
     * default to false.
     */
    private boolean cancelable;

    /**
     * showing easy dialog
     */
    private boolean showing;

    /**
     * gravity
     */
    private int gravity;

    /**
     * The caller's listener, invoked from the wrapper installed in show() just before showing is
     * cleared.
     */
    private DialogInterface.OnDismissListener dismissListener;

    /**
     * content view width and height
     */
    private int height, width;

    /**
     * The container is built once and reused by every Dialog that show() creates.
     */
    public EasyDialog(Activity activity) {
        mActivity = activity;
        mContainer = new FrameLayout(activity);
        mContainer.setBackgroundColor(DEFAULT_BACKGROUND_COLOR);

        // These defaults reach the content view only when show() runs.
        height = ViewGroup.LayoutParams.WRAP_CONTENT;
        width = ViewGroup.LayoutParams.WRAP_CONTENT;
        gravity = Gravity.CENTER;
    }

    public EasyDialog show() {
        // A new Dialog on each call; the cancel settings read here are whatever was set before
        // this call.
        dialog = new Dialog(mActivity, android.R.style.Theme_Translucent_NoTitleBar);
        dialog.setContentView(mContainer);
        dialog.setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);

        // Wrapping the caller's listener keeps showing accurate when the Dialog closes by the back
        // key or an outside touch, paths that never go through dismiss().
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                if (dismissListener != null) {
                    dismissListener.onDismiss(dialog);
                }
                showing = false;
            }
        });

        // Besides the Dialog's own outside-touch setting, a touch that reaches the container's
        // listener calls dismiss(); returning true consumes it.
        if (canceledOnTouchOutside) {
            mContainer.setOnTouchListener(new OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // The listener is called from the dialog's own dismiss callback.
                    dismiss();
                    return true;
                }

            });
        }

        dialog.show();

        // Requires setContentView first; the cast holds because views added to the FrameLayout
        // container carry FrameLayout.LayoutParams. The params object is edited in place after the
        // Dialog is shown.
        FrameLayout.LayoutParams lps = (LayoutParams) mContentView.getLayoutParams();
        lps.gravity = gravity;
        lps.width = width;
        lps.height = height;
        showing = true;
        return this;
    }

    /**
     * Stored only; takes effect on the next show().
     */
    public EasyDialog setCancelable(boolean flag) {
        cancelable = flag;
        return this;
    }

    /**
     * Turns on both the Dialog's own outside-touch cancel and, at show(), the container's touch
     * listener.
     */
    public EasyDialog setCanceledOnTouchOutside(boolean flag) {
        canceledOnTouchOutside = flag;
        return this;
    }

    /**
     * setContentView
     */
    public EasyDialog setContentView(View v) {
        mContentView = v;
        // Calling again adds a second child; only the latest view is tracked as the content view.
        mContainer.addView(v);
        return this;
    }
    
    public EasyDialog setContentView(int layoutResID) {
    	// Takes child 0 as the content, so the inflated root is found only when the container was
    	// empty beforehand.
    	LayoutInflater.from(mActivity).inflate(layoutResID, mContainer);
    	mContentView = mContainer.getChildAt(0);
    	return this;
    }

    /**
     * getContentView
     */
    public View getContentView() {
        return mContentView;
    }

    /**
     * set on dismiss listener
     */
    public EasyDialog setDismissListener(DialogInterface.OnDismissListener l) {
        dismissListener = l;
        return this;
    }

    /**
     * isShowing
     */
    public boolean isShowing() {
        return showing;
    }

    /**
     * set content view gravity
     */
    public EasyDialog setGravigy(int gravity) {
        // Any Gravity value; written into the content view's layout params at the next show().
        this.gravity = gravity;
        return this;
    }

    /**
     * set width by pixels
     */
    public EasyDialog setWidth(int width) {
        // Pixels or a ViewGroup.LayoutParams constant such as MATCH_PARENT; applied at the next
        // show().
        this.width = width;
        return this;
    }

    /**
     * set height by pixels
     */
    public EasyDialog setHeight(int height) {
        this.height = height;
        return this;
    }

    /**
     * dismiss
     */
    public void dismiss() {
        // The container keeps its content and leaves the closed dialog, so show() and the
        // background setters can be used on this instance again.
        if (dialog != null && mContainer != null && showing) {
            // Runs only while showing, so repeated calls, or calls before show(), just clear the
            // flag.
            dialog.dismiss();
            ((ViewGroup) mContainer.getParent()).removeView(mContainer);
        }
        showing = false;
    }
    
    /**
     * 设置背景
     */
    public EasyDialog setBackground(Drawable background) {
    	// Unlike the stored options, background changes reach the container immediately, shown or
    	// not, and replace the default tint.
    	mContainer.setBackgroundDrawable(background);
    	return this;
    }
    
    /**
     * 设置背景
     */
    public EasyDialog setBackgroundResource(int resid) {
    	mContainer.setBackgroundResource(resid);
    	return this;
    }
    
    /**
     * 设置背景颜色
     */
    public EasyDialog setBackgroundColor(int backgroundColor) {
    	mContainer.setBackgroundColor(backgroundColor);
    	return this;
    }

}
