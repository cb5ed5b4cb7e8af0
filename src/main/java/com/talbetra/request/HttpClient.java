/*
 * Process-wide singleton that runs GET and POST requests on a fixed thread pool sized to the CPU
 * count, and tracks pending requests per caller-chosen tag so they can be cancelled as a group.
 * Each get or post builds a request, submits it, then records it under its tag; a request
 * unregisters itself through remove() when it finishes or is cancelled. All public methods that
 * touch the tag map are synchronized on this instance.
 */
package com.talbetra.request;

import com.talbetra.callback.Http2UICallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * HttpClient
 * 
 */
public class HttpClient {

	private static HttpClient client;
	
	private ExecutorService executor;
	
	/**
	 * = Map<TAG, List<HttpRequest>>
	 */
	private Map<String, List<HttpRequest>> map;
	
	public static HttpClient getInstance() {
		if (client == null) {
			synchronized (HttpClient.class) {
				if (client == null) {
					client = new HttpClient();
				}
			}
		}
		return client;
	}
	
	private HttpClient() {
		executor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
		map = new HashMap<String, List<HttpRequest>>();
	}
	
	/**
	 * Submitting before recording works because a fast request's remove() blocks on this lock
	 * until the add below completes, so it finds itself in the list.
	 */
	public synchronized <T> void get(String tag, String url, Http2UICallback<T> callback) {
		// An empty params string means no query is appended to the url.
		HttpRequest request = getHttpRequest(tag, url, "", callback);
		executor.submit(request);
		getRequests(tag).add(request);
	}
	
	public synchronized <T> void get(String tag, String url, String params, Http2UICallback<T> callback) {
		HttpRequest request = getHttpRequest(tag, url, params, callback);
		executor.submit(request);
		getRequests(tag).add(request);
	}
	
	public synchronized <T> void get(String tag, HttpParams params, Http2UICallback<T> callback) {
		HttpRequest request = getHttpRequest(tag, params, callback);
		executor.submit(request);
		getRequests(tag).add(request);
	}

	/**
	 * getHttpRequest
	 */
	private HttpRequest getHttpRequest(String tag, HttpParams params, Http2UICallback callback) {
		// The same callback object supplies both the HttpResponse and the UICallback halves;
		// params.toString() becomes the query string for GET.
		return new HttpGETRequest<Object>(tag, params.getUrl(), params.toString(), callback);
	}

	/**
	 * getHttpRequest
	 */
	private HttpRequest getHttpRequest(String tag, String url, String params, Http2UICallback callback) {
		return new HttpGETRequest<Object>(tag, url, params, callback);
	}

	public synchronized <T> void post(String tag, String url, String params,	Http2UICallback<T> callback) {
		HttpPOSTRequest<?> postRequest = postHttpRequest(tag, url, params, callback);
		executor.submit(postRequest);
		getRequests(tag).add(postRequest);
	}
	
	public synchronized <T> void post(String tag, HttpParams params,	Http2UICallback<T> callback) {
		HttpPOSTRequest<?> postRequest = postHttpRequest(tag, params, callback);
		executor.submit(postRequest);
		getRequests(tag).add(postRequest);
	}

	/**
	 * postHttpRequest
	 */
	private HttpPOSTRequest<?> postHttpRequest(String tag, HttpParams params, Http2UICallback callback) {
		// For POST the joined pairs become the form body instead of a query string.
		return new HttpPOSTRequest<Object>(tag, params.getUrl(), params.toString(), callback);
	}

	/**
	 * postHttpRequest
	 */
	private HttpPOSTRequest<?> postHttpRequest(String tag, String url, String params, Http2UICallback callback) {
		return new HttpPOSTRequest<Object>(tag, url, params,	callback);
	}
	
	/**
	 * 取消request
	 */
	public synchronized void remove(String tag, HttpRequest request) {
		// Called by requests themselves when done or cancelled; locking is reentrant, so cancel()
		// reaches it on the same thread. The request is cancelled only if it is neither done nor
		// cancelled.
		List<HttpRequest> list = getRequests(tag);
		list.remove(request);
		if (!(request.isDone() || request.isCancelled())) {
			request.cancel(true);
		}
	}
	
	/**
	 * 取消所有这个Tag的request
	 */
	public synchronized void cancel(String tag) {
		// Detaching the list first means the remove() calls triggered by each cancel() work on a
		// freshly created list, not the one being iterated.
		List<HttpRequest> list = map.remove(tag);
		if (list == null || list.size() == 0) {
			return;
		}
		for (HttpRequest request : list) {
			if (request.isDone() || request.isCancelled()) {
				continue;
			}
			request.cancel(true);
		}
	}
	
	/**
	 * Creates and registers an empty list the first time a tag is seen. Its callers hold this
	 * client's lock, as main and pool threads change the map and its lists.
	 */
	private List<HttpRequest> getRequests(String tag) {
		List<HttpRequest> list = map.get(tag);
		if (list == null) {
			synchronized (HttpClient.class) {
				if (list == null) {
					list = new ArrayList<HttpRequest>();
					map.put(tag, list);
				}
			}
		}
		return list;
	}
	
}
