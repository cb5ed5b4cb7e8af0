/*
 * Parses the response text into a JSONObject; text that fails to parse yields null, which the
 * requests deliver to onEmpty rather than onFailure.
 */
package com.talbetra.callback;

import org.json.JSONObject;

/**
 * Http2UIJsonCallback
 * 
 */
public abstract class Http2UIJsonCallback extends Http2UIObjectCallback<JSONObject> {

	@Override
	public JSONObject onHttpSuccess(String response) {
		JSONObject json = null;
		try {
			json = new JSONObject(response);
		} catch (Exception e) {
		}
		return json;
	}

}
