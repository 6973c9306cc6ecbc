/*
 * Mutable longitude/latitude pair of doubles with vector-style arithmetic and JSON conversion
 * under the keys lat and lon. Null or incomplete JSON input falls back to (0, 0) instead of
 * failing, and isNonZero treats that origin as having no value.
 */
package com.cyridor.devicetracker.datatypes;

import com.fasterxml.jackson.annotation.JsonIgnore;

import org.json.JSONException;
import org.json.JSONObject;

public class GeoPoint {
    public double lon;
    public double lat;


    public GeoPoint() {
        this.lon = 0.0;
        this.lat = 0.0;
    }

    public GeoPoint(double lon,double lat) {
        this.lon = lon;
        this.lat = lat;
    }

    public GeoPoint(GeoPoint p) {
        if(p!=null) {
            this.lon = p.lon;
            this.lat = p.lat;
        } else {
            this.lon = 0.0;
            this.lat = 0.0;
        }
    }

    public GeoPoint(JSONObject json) {
        readJson(json);
    }

    /**
     * Returns a new point and leaves both operands unchanged; o must not be null.
     */
    public GeoPoint plus(GeoPoint o){
        return new GeoPoint(this.lon+o.lon, this.lat+o.lat);
    }

    /**
     * Uses exact double comparison, so points that differ only by rounding error are not the same.
     */
    public boolean isSameAs(GeoPoint p){
        return((this.lon==p.lon)&&(this.lat==p.lat));
    }

    public void readJson(JSONObject json) {
        if(json != null ) {
            try {
                this.lat = json.getDouble("lat");
                this.lon = json.getDouble("lon");
                return;
            } catch(JSONException e) {}
        }

        // Reached on null input or a missing or non-numeric key; lat is reset here too if it was
        // read before reading lon failed.
        this.lat = 0.0;
        this.lon = 0.0;
    }

    public void reset() {
        this.lon = 0.0;
        this.lat = 0.0;
    }

    /**
     * Keeps this boolean getter out of Jackson serialization, which would otherwise emit it as a
     * nonZero property.
     */
    @JsonIgnore
    public boolean isNonZero() {
        return (lon!=0.0) || (lat!=0.0);
    }

    public double lengthSquared() {
        return (this.lon*this.lon + this.lat*this.lat);
    }

    public GeoPoint minus(GeoPoint o){
        return new GeoPoint(this.lon-o.lon, this.lat-o.lat);
    }

    public JSONObject toJsonObject() {
        JSONObject json = new JSONObject();
        try {
            json.put("lat", lat);
            json.put("lon", lon);
        } catch (JSONException e) {
            org.slf4j.LoggerFactory.getLogger(GeoPoint.class).error("JSONException: " + e.toString());
        }
        return json;
    }
}
