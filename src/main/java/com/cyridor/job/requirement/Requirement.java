package com.cyridor.job.requirement;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A requirement of a job, written with short single-letter keys: "t" its type and "i" its id.
 */
public abstract class Requirement {
    public static String typeKey = "t";
    public static String idKey = "i";

    public int type;
    public int id;

    /**
     * The subclass fixes the type; id stays 0 until it is assigned or read.
     */
    protected Requirement(int type) {
        this.type = type;
    }

    public abstract void readJson(JSONObject obj) throws JSONException;

    /**
     * Writes only the shared keys; a subclass with more fields must add them to this object.
     */
    public JSONObject toJSON() throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put(typeKey, type);
        obj.put(idKey, id);
        return obj;
    }
}
