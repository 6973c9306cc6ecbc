package com.cyridor.web;

import org.json.JSONObject;

/**
 * Callbacks for a JSON request; onError returns a status code passed on to the error listener.
 */
public interface JsonCallback {

	public void onResult(String method, Object tag, JSONObject data);
	
	public int onError(String method,  Object tag, int code);
}
