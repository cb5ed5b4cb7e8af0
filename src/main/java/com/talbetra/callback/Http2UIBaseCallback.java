/*
 * Gives both callback halves a base where HTTP errors and failures default to no-ops, leaving
 * stream parsing, empty and success handling to subclasses.
 */
package com.talbetra.callback;

import java.io.InputStream;

/**
 * BaseCallback
 * 
 */
public abstract class Http2UIBaseCallback<T> implements Http2UICallback<T> {

	@Override
	public void onHttpError(int statusCode, String error) {

	}

	@Override
	public abstract T onHttpSuccess(InputStream ins);

	@Override
	public void onFailure(int errorCode, String error) {
	};
	
	@Override
	public abstract void onEmpty();

	@Override
	public abstract void onSuccess(T t);
}
