/*
 * Represents one position report from a device and moves it between a fixed binary record, a JSON
 * object, a compact JSON array and a compressed byte block. Bearing and speed are packed into a
 * byte and a short, so reads go through getBearing/getSpeed, writes through setBearing/setSpeed,
 * and values lose precision on the way. readFrom and writeTo must keep the same field order, and
 * the array form carries lat before lon, unlike MicroLatLng's own array.
 */
package com.cyridor.devicetracker.datatypes;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrackPoint {
    public static final byte FLAG_BIT1 = 1;
    public static final byte FLAG_BIT2 = 2;
    public static final byte FLAG_BIT4 = 4;
    public static final byte FLAG_BIT8 = 8;
    public static final byte FLAG_BIT16 = 16;

    private static float SPEED_SCALE = 100.0f;
    private static float HEADING_SCALE = 0.7111111f;
    private static float HEADING_OFFSET = 180.0f;


    public int deviceId;
    public long timestamp; // milliseconds; JSON arrays carry it in seconds
    public MicroLatLng position;
    private short speed;
    private byte bearing;
    private short alt;
    public byte flags;

    byte[] payload;


    public TrackPoint() {
        this.position = new MicroLatLng();
        payload = null;
    }

    /**
     * Lists the column names in the same order toJsonArray writes its values.
     */
    public static JSONArray keyNames() throws JSONException {
        JSONArray a = new JSONArray();

        a.put(XL_Id);
        a.put(XL_TS);
        a.put(XL_LAT);
        a.put(XL_LON);
        a.put(XL_BOD);
        a.put(XL_SPD);
        a.put(XL_FLAG);
        return a;
    }

    /**
     * Reads the layout writeTo produces: int id, long timestamp, int lat, int lon, byte bearing,
     * short speed, byte flags, int payload length, then the payload bytes.
     */
    public void readFrom(DataInputStream dis) throws IOException {
        this.deviceId = dis.readInt();
        this.timestamp = dis.readLong();
        this.position.lat = dis.readInt();
        this.position.lon = dis.readInt();
        this.bearing = dis.readByte();
        this.speed = dis.readShort();
        this.flags = dis.readByte();

        // A length outside 1..4096 gives no payload; a longer payload is skipped, so the next
        // record is read from where it starts.
        int n = dis.readInt();
        if ((n > 0) && (n <= 4096)) {
            payload = new byte[n];
            dis.readFully(payload);
        } else {
            dis.skipBytes(n);
            payload = null;
        }
    }

    public void fromJsonArray(JSONArray a) throws JSONException {
        deviceId = a.getInt(0);
        // Array timestamps are in seconds, so a value of 5 becomes 5000 ms.
        timestamp = a.getLong(1) * 1000;
        position.lat = a.getInt(2);
        position.lon = a.getInt(3);
        setBearing(a.getInt(4));
        setSpeed(a.getInt(5));
        flags = (byte)a.getInt(6);
    }

    /**
     * Packs only deviceId and timestamp (12 bytes, the initial buffer size) plus the payload
     * argument rather than the payload field, then compresses the result with Compression.DEFAULT;
     * position, bearing, speed and flags are left out.
     */
    public byte[] toCompressedBytes(byte[]payload)throws IOException{
        ByteArrayOutputStream ba;
        DataOutputStream da;
        byte[] bytes;
        int n = ( payload != null )?payload.length:0;
        ba=new  ByteArrayOutputStream(12+n);
        da= new DataOutputStream(ba);

        da.writeInt(deviceId);
        da.writeLong(timestamp);
        if(payload!=null)
            da.write(payload);
        da.close();
        bytes = ba.toByteArray();
        bytes = Compression.DEFAULT.compress(bytes);
        ba.close();


        return bytes;
    }

    public float getBearing() {
        return ((float) bearing) / HEADING_SCALE + HEADING_OFFSET;
    }

    public float getSpeed() {
        return ((float) speed) / SPEED_SCALE;
    }

    public byte[] getPayload(){
        return payload;
    }

    /**
     * For 270 degrees, (270 - 180) * 0.7111111 = 63.99 truncates to 63, which getBearing turns
     * back into about 268.59.
     */
    public void setBearing(float value) {
        bearing = (byte) ((value - HEADING_OFFSET) * HEADING_SCALE);
    }

    /**
     * Stored in hundredths and capped at 32000, so 12.5 becomes 1250 and anything over 320.0 reads
     * back as 320.0.
     */
    public void setSpeed(float value) {
        speed = (short) Math.min((value * SPEED_SCALE), 32000f);
    }

    public void setPayload(byte[] b) {
        payload = b;
    }

    public void writeTo(DataOutputStream da) throws IOException {

        da.writeInt(deviceId);
        da.writeLong(timestamp);
        da.writeInt(position.lat);
        da.writeInt(position.lon);

        da.writeByte(bearing);
        da.writeShort(speed);
        da.writeByte(flags);
        // A null payload is written as length 0, which readFrom reads back as a null payload.
        if(payload==null)
            da.writeInt(0);
        else{
            da.writeInt(payload.length);
            da.write(payload,0,payload.length);
        }
    }

    // API fields
    private static final String XL_Id = "id";
    private static final String XL_TS = "ts";
    private static final String XL_LAT = "lat";
    private static final String XL_LON = "lon";
    private static final String XL_BOD = "bod";
    private static final String XL_SPD = "spd";
    private static final String XL_FLAG = "flg";

    public JSONObject toJson() throws JSONException {
        JSONObject j = new JSONObject();

        j.put(XL_Id, deviceId);
        j.put(XL_TS, timestamp);
        j.put(XL_LAT, position.lat);
        j.put(XL_LON, position.lon);
        j.put(XL_BOD, getBearing());
        j.put(XL_SPD, getSpeed());
        j.put(XL_FLAG, flags);

        return j;
    }


    public JSONArray toJsonArray() throws JSONException {
        JSONArray j = new JSONArray();

        j.put(deviceId);
        // Divides down to seconds and casts bearing and speed to int, so milliseconds and
        // fractions are dropped; 1500 ms is written as 1.
        j.put(timestamp / 1000);
        j.put(position.lat);
        j.put(position.lon);
        j.put((int) getBearing());
        j.put((int) getSpeed());
        j.put(flags);

        return j;
    }


}
