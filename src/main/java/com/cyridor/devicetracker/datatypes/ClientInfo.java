/*
 * Reads a job's client from a JSON object into a reusable instance and writes it back under the
 * same three keys.
 */
package com.cyridor.devicetracker.datatypes;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client records of the protocol.
 */
public class ClientInfo {

    /**
     * The client a job is for; "id" is required.
     */
    public static class Client {
        public static final String ID_KEY = "id";
        public static final String NAME_KEY = "name";
        public static final String PHONE_KEY = "phone";

        public long id;
        public String name;
        public String phone;

        public void readJson(JSONObject json) throws JSONException {
            this.id = json.getLong(ID_KEY);
            // A missing name or phone reads as an empty string, while a missing id makes getLong
            // throw JSONException.
            this.name = json.optString(NAME_KEY, "");
            this.phone = json.optString(PHONE_KEY, "");
        }

        public JSONObject toJsonObject() throws JSONException {
            JSONObject json = new JSONObject();
            json.put(ID_KEY, id);
            json.put(NAME_KEY, name);
            // A field a caller has set to null is left out, since JSONObject.put with a null value
            // removes the key.
            json.put(PHONE_KEY, phone);
            return json;
        }
    }
}
