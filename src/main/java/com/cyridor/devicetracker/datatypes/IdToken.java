/*
 * Pairs an owner id with a 64-bit token value and converts it to and from JSON, with the token
 * written as a decimal string.
 */
package com.cyridor.devicetracker.datatypes;

import org.json.JSONException;
import org.json.JSONObject;

public class IdToken {
	public static final String ID_KEY 			= "id";
	public static final String TOKEN_KEY 		= "token";
	
	public int 		ownerId = 0;
	public long	tokenValue = 0;
	
	public IdToken(int ownerId,long tokenValue) {
		this.ownerId = ownerId;
		this.tokenValue = tokenValue;
	}
	
	public IdToken(JSONObject json) throws JSONException {
		this.fromJson(json);
	}
	
	public void fromJson(JSONObject json) throws JSONException {
		this.ownerId = json.getInt(ID_KEY);
		// Long.parseLong throws NumberFormatException, not JSONException, when the token text is
		// not a decimal long.
		this.tokenValue = Long.parseLong(json.getString(TOKEN_KEY));
	}
	
	public JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put(ID_KEY, this.ownerId);
		json.put(TOKEN_KEY,Long.toString(this.tokenValue));
		return json;
	}
}
