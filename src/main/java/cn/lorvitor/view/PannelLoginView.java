/*
 * A login panel inflated lazily from a ViewStub, with three buttons that all open WXEntryActivity.
 * show inflates the stub on its first call and wires the buttons to this listener; later calls
 * only change visibility. Two of the buttons add a login_type extra naming the chosen service,
 * while the plain login button adds none.
 */
package cn.lorvitor.view;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewStub;

import cn.lorvitor.R;
import cn.lorvitor.wxapi.WXEntryActivity;

/**
 * 登录框
 * 
 */
public class PannelLoginView implements View.OnClickListener {
	private View view;
	private Context context;
	private ViewStub stub;

	public PannelLoginView(Context context, ViewStub stub) {
		this.context = context;
		this.stub = stub;
	}

	public void show() {
		// Inflation happens once; a ViewStub can inflate only once, so the inflated view is kept.
		if (view == null) {
			view = stub.inflate();
			view.findViewById(R.id.login).setOnClickListener(this);
			view.findViewById(R.id.login_weibo).setOnClickListener(this);
			view.findViewById(R.id.login_weixin).setOnClickListener(this);
		}
		// After inflation, setting the stub's visibility is applied to the inflated view.
		stub.setVisibility(View.VISIBLE);
	}

	public void hide() {
		stub.setVisibility(View.GONE);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.login:
			context.startActivity(new Intent(context, WXEntryActivity.class));
			break;
		case R.id.login_weixin:
			context.startActivity(new Intent(context, WXEntryActivity.class)
					.putExtra("login_type", "weixin"));
			break;
		case R.id.login_weibo:
			context.startActivity(new Intent(context, WXEntryActivity.class)
					.putExtra("login_type", "weibo"));
			break;
		}
	}

}
