package com.cyridor.devicetracker.datatypes;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A type that reads itself from and writes itself to a JSON object. Readers implement either
 * readJson or fromJson; each name reaches the other.
 */
public interface JsonConvertible {

    /**
     * Override at least one of the pair; otherwise each calls the other until StackOverflowError.
     */
    default void readJson(JSONObject obj) throws JSONException {
        fromJson(obj);
    }

    default void fromJson(JSONObject obj) throws JSONException {
        readJson(obj);
    }

    JSONObject toJSON() throws JSONException;
}
