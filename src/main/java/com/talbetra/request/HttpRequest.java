/*
 * Base for pooled GET and POST tasks: 200 is both the success status and a message code, -1 the
 * failure code; finishing unregisters from HttpClient.
 */
package com.talbetra.request;

/**
 * HttpRequest
 * 
 */
public abstract class HttpRequest implements Runnable {
	
	protected static final int SUCCESS = 200;
	protected static final int FAILURE = -1;
	protected String tag;

	protected void sendDoneMessage() {
		HttpClient client = HttpClient.getInstance();
		client.remove(tag, this);
	}
	
	public abstract boolean cancel(boolean mayInterruptIfRunning);
	
	public abstract boolean isCancelled();
	
	public abstract boolean isDone();
	
}
