/*
 * Receives the outcome of a background request as a success flag and a result; shown callers
 * invoke it on the worker thread.
 */
package cn.lorvitor.helper.http;

public interface HttpAsyncCallback<T> {
	public void finish(boolean success, T result);
}
