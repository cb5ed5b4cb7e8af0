/*
 * Wraps an Android Dialog built from the dialog layout, with a title, a message and two buttons
 * labelled from the login and cancle string resources. The static show overloads are factories
 * only: they return null for a null activity, default both cancel flags to true and resolve
 * resource ids to strings. They do not display anything, so show() must be called on the result.
 * Both buttons dismiss the dialog until setPostiveListener or setNegtiveListener replaces their
 * handler.
 */
package cn.lorvitor.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.lorvitor.R;

public class DBDialog {

	public static DBDialog show(Activity aty, String title, String msg,
			boolean cancelable, boolean outsideCancelable) {
		// Returns null for a null activity, so callers must check before chaining onto the result.
		return aty != null ? new DBDialog(aty, title, msg, cancelable,
				outsideCancelable) : null;
	}

	public static DBDialog show(Activity aty, String title, String msg,
			boolean outsideCancelable) {
		return aty != null ? new DBDialog(aty, title, msg, true,
				outsideCancelable) : null;
	}

	public static DBDialog show(Activity aty, String title, String msg) {
		return aty != null ? new DBDialog(aty, title, msg, true, true) : null;
	}

	public static DBDialog show(Activity aty, int title, int msg,
			boolean cancelable, boolean outsideCancelable) {
		return aty != null ? new DBDialog(aty, aty.getString(title),
				aty.getString(msg), cancelable, outsideCancelable) : null;
	}

	public static DBDialog show(Activity aty, int title, int msg,
			boolean outsideCancelable) {
		return aty != null ? new DBDialog(aty, aty.getString(title),
				aty.getString(msg), true, outsideCancelable) : null;
	}

	public static DBDialog show(Activity aty, int title, int msg) {
		return aty != null ? new DBDialog(aty, aty.getString(title),
				aty.getString(msg), true, true) : null;
	}

	private Context context;
	private Dialog dialog;

	private TextView mTitle;
	private TextView mContent;
	private Button mOk;
	private Button mCancle;

	/**
	 * cancelable controls whether the back key can cancel; outsideCancelable controls whether
	 * touches outside can.
	 */
	public DBDialog(Activity aty, String title, String msg, boolean cancelable,
			boolean outsideCancelable) {
		context = aty;
		dialog = new Dialog(context, R.style.DBDialog);
		dialog.setCanceledOnTouchOutside(outsideCancelable);
		dialog.setCancelable(cancelable);
		dialog.setContentView(R.layout.dialog);

		mTitle = (TextView) dialog.findViewById(R.id.title);
		mContent = (TextView) dialog.findViewById(R.id.message);
		mOk = (Button) dialog.findViewById(R.id.ok);
		mCancle = (Button) dialog.findViewById(R.id.cancle);

		// Joining with "" turns a null title or message into the text "null" rather than passing
		// null to setText.
		mTitle.setText("" + title);
		mContent.setText("" + msg);
		mOk.setText(R.string.login);
		mCancle.setText(R.string.cancle);

		// The default handler shared by both buttons: it only dismisses the dialog.
		View.OnClickListener l = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DBDialog.this.dismiss();
			}
		};

		mOk.setOnClickListener(l);
		mCancle.setOnClickListener(l);
	}

	/**
	 * Replaces the default dismiss handler, so the dialog stays open after a click unless l
	 * dismisses it; returns this so calls can be chained.
	 */
	public DBDialog setPostiveListener(View.OnClickListener l) {
		if (mOk != null) {
			mOk.setOnClickListener(l);
		}

		return this;
	}

	/**
	 * Returns nothing, unlike the other setters, so it cannot be chained.
	 */
	public void setPositiveText(String posotiveText) {
		if (mOk != null) {
			mOk.setText(posotiveText + "");
		}
	}

	public DBDialog setNegtiveListener(View.OnClickListener l) {
		if (mCancle != null) {
			mCancle.setOnClickListener(l);
		}

		return this;
	}

	/**
	 * Unlike the constructor, passes the value straight to setText without joining it to "".
	 */
	public DBDialog setContent(String content) {
		if (mContent != null) {
			mContent.setText(content);
		}

		return this;
	}

	public DBDialog setTitle(String title) {
		if (mTitle != null) {
			mTitle.setText(title);
		}

		return this;
	}

	/**
	 * Returns this, so a factory call can be followed directly by .show().
	 */
	public DBDialog show() {
		if (dialog != null) {
			dialog.show();
		}

		return this;
	}

	public DBDialog dismiss() {
		if (dialog != null) {
			dialog.dismiss();
		}

		return this;
	}
}
