/*
 * Holds a planned route and converts it to and from JSON: the constructor parses the point list,
 * the duration and the optional ends, and toJsonObject writes them back under the same keys.
 * pointCount is set only while parsing, from the number of points read. toJsonObject does not
 * write it, and an instance built empty keeps it at 0 until a caller sets it.
 */
package com.cyridor.devicetracker.datatypes;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A planned route: its points, their count, the duration in seconds and both ends. "points" and
 * "duration" are required when reading; the ends are optional.
 */
public class RouteData {
    public static final String POINTS_KEY = "points";
    public static final String DURATION_KEY = "duration";
    public static final String FROM_ADDRESS_KEY = "from";
    public static final String TO_ADDRESS_KEY = "to";
    public static final String FROM_POSITION_KEY = "from_pos";
    public static final String TO_POSITION_KEY = "to_pos";

    public ArrayList<GeoPoint> points = new ArrayList<GeoPoint>();
    public int pointCount;
    public int duration;
    public String fromAddress;
    public String toAddress;
    public GeoPoint fromPosition;
    public GeoPoint toPosition;

    public RouteData() {
    }

    public RouteData(JSONObject json) throws JSONException {
        JSONArray pts = json.getJSONArray(POINTS_KEY);
        for (int i = 0; i < pts.length(); ++i) {
            points.add(new GeoPoint(pts.getJSONObject(i)));
        }
        // Counted from the parsed list, so an empty "points" array gives 0.
        pointCount = points.size();
        duration = json.getInt(DURATION_KEY);
        // The null default keeps an absent address null rather than an empty string, so putOpt in
        // toJsonObject leaves it out again.
        fromAddress = json.optString(FROM_ADDRESS_KEY, null);
        toAddress = json.optString(TO_ADDRESS_KEY, null);
        fromPosition = optPosition(json.optJSONObject(FROM_POSITION_KEY));
        toPosition = optPosition(json.optJSONObject(TO_POSITION_KEY));
    }

    private static GeoPoint optPosition(JSONObject json) {
        return json != null ? new GeoPoint(json) : null;
    }

    public JSONObject toJsonObject() throws JSONException {
        JSONObject json = new JSONObject();
        JSONArray pts = new JSONArray();
        for (GeoPoint p : points) {
            pts.put(p.toJsonObject());
        }
        json.put(POINTS_KEY, pts);
        json.put(DURATION_KEY, duration);
        json.putOpt(FROM_ADDRESS_KEY, fromAddress);
        json.putOpt(TO_ADDRESS_KEY, toAddress);
        // The positions are written only when set, matching the optional read.
        if (fromPosition != null) json.put(FROM_POSITION_KEY, fromPosition.toJsonObject());
        if (toPosition != null) json.put(TO_POSITION_KEY, toPosition.toJsonObject());
        return json;
    }
}
