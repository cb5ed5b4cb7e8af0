/*
 * Called on the request's worker thread: turns a 200 response body into a result, or receives
 * error codes.
 */
package com.talbetra.callback;

import java.io.InputStream;

/**
 * HttpResponse
 * 
 */
public interface HttpResponse<T> {
	
	public void onHttpError(int statusCode, String errorMessage);
	
	/**
	 * [请勿失败]
	 */
	public T onHttpSuccess(InputStream ins);
	
}
