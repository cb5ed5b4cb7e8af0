/*
 * Hands the response body text through unchanged as the result delivered to the UI.
 */
package com.talbetra.callback;

/**
 * Http2UIStringCallback
 * 
 */
public abstract class Http2UIStringCallback extends Http2UIObjectCallback<String> {
	/**
	 * [请勿失败]
	 */
	@Override
	public String onHttpSuccess(String response) {
		return response;
	}
}
