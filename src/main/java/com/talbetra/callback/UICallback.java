/*
 * Main-thread outcomes of a request: failure with a code, an empty result, or success.
 */
package com.talbetra.callback;

/**
 * UICallback
 * 
 */
public interface UICallback<T> {

	public void onFailure(int errorCode, String errorMessage);
	
	public void onEmpty();
	
	public void onSuccess(T t);

}
