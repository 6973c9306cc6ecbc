/*
 * Holds a user's ids, names, phone number and optional avatar, converts them to and from JSON
 * under the class key constants, and builds a short display name.
 */
package com.cyridor.devicetracker.datatypes;

import org.json.JSONException;
import org.json.JSONObject;

public class UserProfile {
	
	public static final String ID_KEY 			= "id";
	public static final String CLIENT_ID_KEY	= "cid";
	public static final String USERNAME_KEY 	= "username";
	public static final String FIRST_NAME_KEY 	= "first_name";
	public static final String LAST_NAME_KEY	= "last_name";
	public static final String PHONE_NUMBER_KEY 	= "phone_number";
	public static final String AVATAR_KEY 	= "avatar";
	
	public long 	userId;
	public long	clientId;
	
	public String username;
	public String firstName;
	public String lastName;
	
	public String phoneNumber;
	public String avatar;
	
	public UserProfile() {
	}

	public UserProfile(JSONObject json) throws JSONException {
		fromJson(json);
	}

	/**
	 * Every key except avatar must be present or getLong/getString throws; a missing avatar
	 * becomes an empty string through optString.
	 */
	public void fromJson(JSONObject json) throws JSONException {
		this.userId 	= json.getLong(ID_KEY);
		this.clientId 	= json.getLong(CLIENT_ID_KEY);
		this.username 	= json.getString(USERNAME_KEY);
		this.firstName 	= json.getString(FIRST_NAME_KEY);
		this.lastName 	= json.getString(LAST_NAME_KEY);

		this.phoneNumber= json.getString(PHONE_NUMBER_KEY);

		this.avatar = json.optString(AVATAR_KEY);
	}

	public String getShortName() {
		// lastName must not be null; first name Ann with last name Baker gives "Ann B.", and an
		// empty last name gives just "Ann".
		return this.firstName + ((this.lastName.length() > 0) ? (" " + this.lastName.charAt(0) + ".") : "");
	}

	public JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put(ID_KEY, this.userId);
		json.put(CLIENT_ID_KEY, this.clientId);
		json.put(USERNAME_KEY, this.username);
		json.put(FIRST_NAME_KEY, this.firstName);
		json.put(LAST_NAME_KEY, this.lastName);
		json.put(PHONE_NUMBER_KEY, this.phoneNumber);
		// putOpt skips a null avatar, as left by the no-argument constructor, while the empty
		// string set by fromJson is still written.
		json.putOpt(AVATAR_KEY,this.avatar);
		return json;
	}

}
