/*
 * Holds a URL and key/value pairs, and joins the pairs as key=value separated by '&' in HashMap
 * order, not insertion order.
 */
package com.talbetra.request;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * HttpParams
 * 
 */
public class HttpParams {

	private String url;
	private Map<String, String> map;

	public HttpParams(String url) {
		this.url = url;
		map = new HashMap<String, String>();
	}

	public HttpParams setUrl(String url) {
		this.url = url;
		return this;
	}
	
	public String getUrl() {
		// A null url comes back as the string "null".
		return "" + url;
	}

	public HttpParams add(String key, Object value) {
		// The value must be non-null; a repeated key replaces the earlier value.
		map.put(key, value.toString());
		return this;
	}

	@Override
	public String toString() {
		if (map.isEmpty()) {
			return "";
		}

		StringBuilder sb = new StringBuilder();
		Set<String> key_set = map.keySet();
		int index = -1;
		int size = key_set.size();
		for (String key : key_set) {
			index++;
			sb.append(key).append("=").append(map.get(key));
			if (index < size - 1) {
				sb.append("&");
			}
		}
		return sb.toString();
	}
	
}
