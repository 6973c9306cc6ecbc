package com.cyridor.web;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JSON service reply {"status": bits, "result": {...}}: status 0 is success (see StatusFlags),
 * result the payload handed to JsonCallback.onResult; a reply without "status" is malformed.
 */
public class ResponseData {
	public int status = 0;
	public JSONObject result = null;

	/**
	 * Defaults to status 0 with a null result.
	 */
	public ResponseData() {
	}

	public ResponseData(JSONObject root) throws JSONException {
		// Throws JSONException without "status"; result is null when it is absent or not an
		// object.
		this.status = root.getInt("status");
		this.result = root.optJSONObject("result");
	}
}
