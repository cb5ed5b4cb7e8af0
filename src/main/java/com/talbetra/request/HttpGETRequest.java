/*
 * Performs one GET on a pool thread and reports the outcome twice: directly to httpResponse on
 * that thread, then through a main-thread Handler to uiCallback. Only a 200 status counts as
 * success; the body stream goes to onHttpSuccess and its result is posted, with null becoming
 * onEmpty. Other statuses and exceptions go to onHttpError and onFailure. A cancel flag is checked
 * between steps and again before UI delivery.
 */
package com.talbetra.request;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.talbetra.callback.Http2UICallback;
import com.talbetra.callback.HttpResponse;
import com.talbetra.callback.UICallback;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * HttpGETRequest
 * 
 */
public class HttpGETRequest<T> extends HttpRequest {

	private String url;
	private String params;

	/**
	 * 请求结构回调
	 */
	protected HttpResponse<T> httpResponse;

	/**
	 * 结够回调到UI
	 */
	protected UICallback<T> uiCallback;
	private Handler handler;

	/**
	 * @param uiCallback
	 *            null不影响httpCallback的回调
	 * 
	 */
	public HttpGETRequest(String tag, String url, String params, HttpResponse<T> httpResponse,
			UICallback<T> uiCallback) {
		this.tag = tag;
		this.url = url;
		this.params = params;
		this.httpResponse = httpResponse;
		this.uiCallback = uiCallback;
		initHandler();
	}
	
	public HttpGETRequest(String tag, String url, String params, Http2UICallback<T> callback) {
		this(tag, url, params, callback, callback);
	}
	
	private void initHandler() {
		Looper looper = Looper.myLooper();
		// A Handler exists only when the request is constructed on the main thread; built
		// elsewhere, it still calls httpResponse but never reaches uiCallback.
		if (looper != null && looper == Looper.getMainLooper()) {
			handler = new Handler(looper) {
				@Override
				public void handleMessage(Message msg) {
					// A cancel after the message was posted still suppresses delivery.
					if (isCancelled()) {
						return;
					}
					switch (msg.what) {
						case FAILURE:
							uiCallback.onFailure(msg.arg1, "" + msg.obj);
							break;
						case SUCCESS:
							if (msg.obj == null) {
								// 返回结果为null
								uiCallback.onEmpty();
							} else {
								// 返回结果不为null
								uiCallback.onSuccess((T) msg.obj);
							}
							break;
					}
				}
			};
		}
	}

	@Override
	public void run() {
		if (isCancelled()) {
			// Early returns skip the unregistration at the end, which cancel() has already done.
			return;
		}
		if (!TextUtils.isEmpty(params)) {
			url += "?" + params;
		}
		try {
			if (isCancelled()) {
				return;
			}
			URL uurl = new URL(url);
			HttpURLConnection conn = (HttpURLConnection) uurl.openConnection();
			conn.setRequestMethod("GET");
			// In milliseconds: 3 s to connect, 5 s per read.
			conn.setConnectTimeout(3000);
			conn.setReadTimeout(5000);
			conn.setDoInput(true);
			if (isCancelled()) {
				return;
			}
			conn.connect();
			int code = conn.getResponseCode();
			// Exactly 200: e.g. 204 or 301 takes the error branch with that code and an empty
			// message.
			if (SUCCESS == code) {
				if (isCancelled()) {
					return;
				}
				if (httpResponse != null) {
					InputStream ins = conn.getInputStream();
					if (isCancelled()) {
						ins.close();
						return;
					}
					// Runs the caller's parser on this pool thread; a RuntimeException from it
					// lands in the catch below as code -1.
					T obj = httpResponse.onHttpSuccess(ins);
					ins.close();
					if (isCancelled()) {
						return;
					}
					if (handler != null && uiCallback != null) {
						handler.obtainMessage(SUCCESS, obj).sendToTarget();
					}
				}
			} else {
				if (isCancelled()) {
					return;
				}
				if (httpResponse != null) {
					httpResponse.onHttpError(code, "");
				}
				if (isCancelled()) {
					return;
				}
				if (handler != null && uiCallback != null) {
					handler.obtainMessage(FAILURE, code, 0, "").sendToTarget();
				}
			}
		} catch (Exception e) {
			// Exceptions reach httpResponse and the UI with code -1 and the exception message.
			Log.e("" + getClass().getSimpleName(), "" + e);
			if (isCancelled()) {
				return;
			}
			if (httpResponse != null) {
				httpResponse.onHttpError(-1, "" + e.getMessage());
			}
			if (handler != null && uiCallback != null) {
				handler.obtainMessage(FAILURE, -1, 0, "" + e.getMessage()).sendToTarget();
			}
		}
		isFinished = true;
		sendDoneMessage();
	}

	private AtomicBoolean isCancelled = new AtomicBoolean();
	private boolean isFinished = false;

	@Override
	public boolean isCancelled() {
		return isCancelled.get();
	}

	@Override
	public boolean isDone() {
		return isCancelled() || isFinished;
	}

	@Override
	public boolean cancel(boolean mayInterruptIfRunning) {
		// Sets the flag without interrupting the thread, whatever mayInterruptIfRunning is; a
		// running request stops at its next check.
		isCancelled.set(true);
		sendDoneMessage();
		return isCancelled();
	}
}
