/*
 * Parses a vehicle's driver from a JSON object at construction and writes the same keys back.
 */
package com.cyridor.devicetracker.datatypes;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The driver of a vehicle; "id" is required, the name and phone are optional.
 */
public class DriverInfo {
    public static final String ID_KEY = "id";
    public static final String NAME_KEY = "name";
    public static final String PHONE_KEY = "phone";

    public int id;
    public String name;
    public String phone;

    public DriverInfo(JSONObject json) throws JSONException {
        // getInt throws JSONException when "id" is absent or not numeric, so no driver is built
        // without an id.
        this.id = json.getInt(ID_KEY);
        this.name = json.optString(NAME_KEY, "");
        this.phone = json.optString(PHONE_KEY, "");
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(ID_KEY, id);
        json.put(NAME_KEY, name);
        json.put(PHONE_KEY, phone);
        return json;
    }
}
