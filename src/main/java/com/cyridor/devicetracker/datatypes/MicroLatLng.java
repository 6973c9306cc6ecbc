/*
 * Stores a coordinate as integer millionths of a degree and converts it to and from degrees,
 * GeoPoint and a two-element JSON array. Every two-argument constructor and the array take
 * longitude first, then latitude.
 */
package com.cyridor.devicetracker.datatypes;

import org.json.JSONArray;
import org.json.JSONException;

public class MicroLatLng {
    public static double MICRO_SCALE = 1.0e6;
    public static double MICRO_UNIT = 1.0 / MICRO_SCALE;

    public int lat;
    public int lon;


    public static double
    microToDegrees(int v) {
        return ((double) v) / MICRO_SCALE;
    }

    /**
     * Rounds to the nearest unit for both signs; -1.2345678 gives -1234568.
     */
    public static int degreesToMicro(double v) {
        return (int) Math.round(v * MICRO_SCALE);
    }


    public MicroLatLng() {
        this.lat = 0;
        this.lon = 0;
    }

    public MicroLatLng(JSONArray array) throws JSONException {
        fromJson(array);
    }

    /**
     * Takes values already in micro-degrees, so 12.345678 degrees is passed as 12345678.
     */
    public MicroLatLng(int lon, int lat) {
        this.lat = lat;
        this.lon = lon;
    }

    public MicroLatLng(double lon, double lat) {
        setDegrees(lon, lat);
    }

    public MicroLatLng(GeoPoint p) {
        setDegrees(p.lon, p.lat);
    }

    public void fromJson(JSONArray a) throws JSONException {
        lon = a.getInt(0);
        lat = a.getInt(1);
    }

    /**
     * A point exactly at (0, 0) counts as unset.
     */
    public boolean hasValue() {
        return ((lat != 0) || (lon != 0));
    }

    public void setDegrees(double lon, double lat) {
        this.lon = degreesToMicro(lon);
        this.lat = degreesToMicro(lat);
    }

    /**
     * Divides each part by MICRO_SCALE, so 12345678 becomes 12.345678.
     */
    public GeoPoint toGeoPoint() {
        return new GeoPoint(((double) this.lon) / MICRO_SCALE, ((double) this.lat) / MICRO_SCALE);
    }

    public JSONArray toJsonArray() throws JSONException {
        JSONArray a = new JSONArray();

        // Index 0 holds longitude and index 1 latitude, matching fromJson.
        a.put(0, lon);
        a.put(1, lat);

        return a;
    }
}
