/*
 * Describes a vehicle with its owner and client ids, number, type, callsign, a free-form tags
 * object, a flags integer and an optional DriverInfo, and converts all of it to and from JSON.
 * Static helpers pack two ints into one long id and split it again using 0x7FFFFFFF as the base.
 */
package com.cyridor.devicetracker.datatypes;

import org.json.JSONException;
import org.json.JSONObject;

public class VehicleInfo {
    public static final int FILTER_BIT1 = 0x00000001;
    public static final int FILTER_BIT2 = 0x00000002;
    public static final int FILTER_BIT4 = 0x00000004;
    public static final int FILTER_BIT8 = 0x00000008;

    public static final int FILTER_MASK3 = 0x00000003;
    public static final int FILTER_BIT256 = 0x00000100;

    private static long ID_MULTIPLIER = 0x7FFFFFFF;


    public int userId;
    public int clientId;
    public int vehicleId;
    public DriverInfo driver;
    public int number;
    public int vehicleType;
    public JSONObject tags;
    public String callsign;
    public int flags;

    public static final String UID_KEY = "uid";
    public static final String CID_KEY = "cid";
    public static final String VID_KEY = "vid";
    public static final String NUM_KEY = "num";
    public static final String VTYPE_KEY = "vtype";
    public static final String CALLSIGN_KEY = "callsign";
    public static final String TAGS_KEY = "tags";
    public static final String DRIVER_KEY = "driver";
    public static final String FLAGS_KEY = "f";

    /**
     * number, vehicleType, flags and driver keep their Java defaults of 0 and null.
     */
    public VehicleInfo() {
        this.userId = 0;
        this.clientId = 0;
        this.vehicleId = 0;

        this.tags = new JSONObject();
        this.callsign = "";
    }

    public static int getHighPart(long vid) {
        return (int) (vid / ID_MULTIPLIER);
    }

    /**
     * getHighPart and getLowPart give back the inputs only for non-negative hi and 0 <= low <
     * 0x7FFFFFFF; packId(2, 5) = 2 * 2147483647 + 5 = 4294967299, whose high part is 2 and low
     * part 5.
     */
    public static long packId(int hi, int low) {
        return ((long) hi * ID_MULTIPLIER) + low;
    }

    public static int getLowPart(long vid) {
        return (int) (vid % ID_MULTIPLIER);
    }


    public VehicleInfo(JSONObject json) throws JSONException {
        fromJson(json);
    }

    public void fromJson(JSONObject json) throws JSONException {
        // cid, vid, callsign and tags are required; uid, vtype and f default to 0, and num
        // defaults to the vehicle id.
        this.userId = json.optInt(UID_KEY, 0);
        this.clientId = json.getInt(CID_KEY);

        vehicleId = json.getInt(VID_KEY);
        number = json.optInt(NUM_KEY, vehicleId);

        this.vehicleType = json.optInt(VTYPE_KEY);

        this.callsign = json.getString(CALLSIGN_KEY);
        this.tags = json.getJSONObject(TAGS_KEY);
        this.flags = json.optInt(FLAGS_KEY);

        // Cleared first so a driver from an earlier call does not survive when the new JSON has
        // none.
        driver = null;
        JSONObject driverJson = json.optJSONObject(DRIVER_KEY);
        if (driverJson != null) {
            this.driver = new DriverInfo(driverJson);
        }
    }


    public int getPositionIndex() {
        // Reads pidx from tags, giving 0 when it is absent or not numeric.
        return this.tags.optInt("pidx", 0);
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(UID_KEY, this.userId);
        json.put(CID_KEY, this.clientId);
        json.put(VID_KEY, this.vehicleId);
        json.put(NUM_KEY, this.number);
        json.put(VTYPE_KEY, this.vehicleType);
        json.put(CALLSIGN_KEY, this.callsign);
        json.put(TAGS_KEY, this.tags);
        json.put(FLAGS_KEY, this.flags);
        if (driver != null) {
            json.put(DRIVER_KEY, this.driver.toJson());
        }
        return json;
    }
}
