package com.cyridor.devicetracker.datatypes;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A map area from its lower (south-west) to its upper (north-east) corner, sent as
 * [[lon, lat], [lon, lat]] in micro degrees.
 */
public class Bounds {
    public MicroLatLng lower;
    public MicroLatLng upper;

    public Bounds(MicroLatLng lower, MicroLatLng upper) {
        this.lower = lower;
        this.upper = upper;
    }

    /**
     * Writes lower then upper, the wire order. Both corners must be set before calling.
     */
    public JSONArray toJson() throws JSONException {
        JSONArray a = new JSONArray();
        a.put(lower.toJsonArray());
        a.put(upper.toJsonArray());
        return a;
    }
}
