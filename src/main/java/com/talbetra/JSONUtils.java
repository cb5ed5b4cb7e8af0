/*
 * Reads a typed value from a JSONObject, choosing the getter from the runtime class of the default
 * value. The default is returned when the object is null, the key is missing or null, the value
 * cannot convert, or the class is not one listed.
 */
package com.talbetra;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtils {
	
	public static <T> T json(JSONObject json, String key, T defaultValue) {
		if(json==null||json.isNull(key)) return defaultValue;
		// defaultValue must be non-null, since its class picks the getter. For json(o, "n", 0)
		// with "n":"12", getInt converts the string and 12 is returned.
		Class<?> clazz = defaultValue.getClass();
		Object res = defaultValue;
		try {
            if (clazz.equals(String.class))  {
            	res = json.getString(key);
            }else if (clazz.equals(Integer.class)) {
            	res = json.getInt(key);
            }else if (clazz.equals(Double.class)) {
            	res = json.getDouble(key);
            }else if(clazz.equals(JSONArray.class)){
            	res = json.getJSONArray(key);
            }else if(clazz.equals(JSONObject.class)){
            	res = json.getJSONObject(key);
            }else if(clazz.equals(Boolean.class)){
            	res = json.getBoolean(key);
            }else if(clazz.equals(Long.class)){
            	res = json.getLong(key);
            }
        } catch (JSONException e) {
        }
		return (T) res;
	}
}
