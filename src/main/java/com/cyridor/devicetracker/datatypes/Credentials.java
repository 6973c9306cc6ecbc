/*
 * Holds one credential record (record, client and user ids, a salt and a roles integer) and
 * converts it to and from a JSONObject under the class key constants. The salt travels as Base64
 * text through Base64Codec, and fromJson reads the same five keys that toJson writes.
 */
package com.cyridor.devicetracker.datatypes;

import com.cyridor.devicetracker.Base64Codec;

import org.json.JSONException;
import org.json.JSONObject;

public class Credentials {
	public static final String ID_KEY 			= "id";
	public static final String CLIENT_ID_KEY	= "cid";
	public static final String USER_ID_KEY 		= "uid";
	public static final String SALT_KEY 		= "salt";
	public static final String ROLES_KEY 			= "roles";
	
	public static final int ROLE_PRIMARY			= 1;
	public static final int ROLE_SECONDARY		= 2;
	
	public int 		recordId = 0;
	public int 		clientId = 0;
	public int 		userId = 0;
	public byte[]	salt = null;
	public int		roles = 0;
	
	public Credentials(int recordId,int clientId,int userId,byte[] salt,int roles) {
		this.recordId = recordId;
		this.clientId = clientId;
		this.userId = userId;
		this.salt = salt;
		this.roles = roles;
	}
	
	/**
	 * Copies the field values, but both objects then refer to the same salt array, so changing its
	 * bytes through one is seen by the other.
	 */
	public Credentials(Credentials p) {
		this.recordId = p.recordId;
		this.clientId = p.clientId;
		this.userId = p.userId;
		this.salt = p.salt;
		this.roles = p.roles;
	}
	
	
	public Credentials(JSONObject json) throws JSONException {
		fromJson(json);
	}
	
	/**
	 * Fields are set in order and getInt throws on a missing or non-numeric key, so a failure
	 * partway leaves the earlier fields already overwritten.
	 */
	public void fromJson(JSONObject json) throws JSONException {
		this.recordId = json.getInt(ID_KEY);
		this.clientId = json.getInt(CLIENT_ID_KEY);
		this.userId = json.getInt(USER_ID_KEY);
		this.roles = json.getInt(ROLES_KEY);
		this.salt = Base64Codec.decode(json.getString(SALT_KEY));
	}
	
	public JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put(ID_KEY, this.recordId);
		json.put(CLIENT_ID_KEY, this.clientId);
		json.put(USER_ID_KEY, this.userId);
		json.put(ROLES_KEY,this.roles);
		json.put(SALT_KEY, Base64Codec.encode(this.salt));
		return json;
	}
	
}
