/*
 * Sends params as a UTF-8 form-encoded POST body on a pool thread and reports the outcome in two
 * ways: to httpResponse on the worker thread, then to uiCallback through a Handler bound to the
 * main looper. A 200 status parses the body, with a null result shown as onEmpty; other statuses
 * and any exception become onHttpError and onFailure, exceptions with code -1. Cancellation is a
 * flag polled between steps.
 */
package com.talbetra.request;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.talbetra.callback.Http2UICallback;
import com.talbetra.callback.HttpResponse;
import com.talbetra.callback.UICallback;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * HttpPOSTRequest
 * 
 */
public class HttpPOSTRequest<T> extends HttpRequest {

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
	public HttpPOSTRequest(String tag, String url, String params, HttpResponse<T> httpResponse,
			UICallback<T> uiCallback) {
		this.tag = tag;
		this.url = url;
		this.params = params;
		this.httpResponse = httpResponse;
		this.uiCallback = uiCallback;
		initHandler();
	}

	public HttpPOSTRequest(String tag, String url, String params, Http2UICallback<T> callback) {
		this(tag, url, params, callback, callback);
	}

	private void initHandler() {
		Looper looper = Looper.myLooper();
		// Built off the main thread, no Handler exists and only httpResponse hears the outcome.
		if (looper != null && looper == Looper.getMainLooper()) {
			handler = new Handler(looper) {
				@Override
				public void handleMessage(Message msg) {
					// Drops results that were posted before a cancel.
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
			return;
		}
		try {

			URL uurl = new URL(url);
			HttpURLConnection conn = (HttpURLConnection) uurl.openConnection();
			conn.setRequestMethod("POST");
			// Only a connect timeout of 3 s is set; reads use the connection's default.
			conn.setConnectTimeout(3000);
			// A null params string throws here and is reported as code -1 through the catch below;
			// e.g. "a=1&b=2" gives a 7-byte body.
			byte[] entity = params.getBytes("UTF-8");
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			// The length is the byte count of the encoded body, so each non-ASCII character counts
			// as several bytes.
			conn.setRequestProperty("Content-Length", String.valueOf(entity.length));
			if (isCancelled()) {
				return;
			}
			conn.getOutputStream().write(entity);
			// Reading the status sends the written body and waits for the server's reply.
			int code = conn.getResponseCode();

			// Only status 200 reaches onHttpSuccess; e.g. 201 is reported as an error carrying
			// that code.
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
			// The reported text is "" + e.getMessage(), so an exception without a message arrives
			// as the string "null".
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
		// Unregisters after reporting; cancelled runs returned earlier because cancel() already
		// unregistered.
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
		// Flag only; the worker thread is not interrupted and notices it at its next check.
		isCancelled.set(true);
		sendDoneMessage();
		return isCancelled();
	}
}
