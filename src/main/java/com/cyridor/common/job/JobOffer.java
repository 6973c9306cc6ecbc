/*
 * Holds a job offer and converts it to and from an org.json object. readJson fills every field
 * from the wire keys, and the JSONObject constructor simply runs it. toJSON writes the same keys
 * back, turning pickup time from milliseconds into seconds. The extra block goes through the
 * shared Jackson mapper from CommonJSONMapper in both directions.
 */
package com.cyridor.common.job;

import com.cyridor.common.data.CommonJSONMapper;
import com.cyridor.common.data.job.offer.JobOfferExtra;
import com.cyridor.devicetracker.datatypes.ClientInfo;
import com.cyridor.devicetracker.datatypes.JsonConvertible;
import com.cyridor.devicetracker.datatypes.RouteData;

import org.json.JSONException;
import org.json.JSONObject;

public class JobOffer implements JsonConvertible {
    public static final String KEY_SOURCE = "src";
    public static final String KEY_PICKUP_TIME = "ts_pickup";
    public static final String KEY_EXPIRES = "expires";
    public static final String KEY_STATUS_FLAGS = "status_flags";

    public static final int TYPE_DIRECT = 0;
    public static final int TYPE_BROADCAST = 1;
    public static final int TYPE_PRIVATE = 2;

    public static final int SUBTYPE_NONE = 0;
    public static final int SUBTYPE_PREFERRED = 1;
    public static final int SUBTYPE_FORCED = 3;
    public static final int SUBTYPE_EXPIRED = 4;

    public static final String KEY_OFFER_TYPE = "offertype";
    public static final String KEY_SUB_TYPE = "sub_type";
    public static final String KEY_OFFER_ID = "offerid";
    public static final String KEY_CLIENT = "client";
    public static final String KEY_ROUTE = "route";
    public static final String KEY_EXTRA = "extra";
    public static final String KEY_INFO = "info";

    /**
     * These defaults match the fallbacks readJson uses when the type keys are absent.
     */
    public int offerType = TYPE_DIRECT;
    public int subType = SUBTYPE_NONE;
    public long offerId;
    public ClientInfo.Client client;
    public RouteData route;
    public JobOfferExtra extra;
    public String info;
    public int source;
    public long expires;
    public long pickupTime = 0;
    public int statusFlags;

    JSONObject raw = null;

    public JobOffer(int offerType, int subType, long offerId, long pickupTime,
                    ClientInfo.Client client, RouteData route,
                    JobOfferExtra extra,
                    String info, int source, long expires) {
        this.offerType = offerType;
        this.subType = subType;
        this.offerId = offerId;
        this.client = client;
        this.route = route;
        this.extra = extra;
        this.info = info;
        this.source = source;
        this.expires = expires;
        this.pickupTime = pickupTime;
    }

    @Override
    public void readJson(JSONObject obj) throws JSONException {

        // Keys read with get* (offer id, route, client, expires) are required and throw
        // JSONException when absent, while the opt* ones fall back to defaults. Fields are
        // assigned in order, so a throw leaves the earlier fields already overwritten.
        offerType = obj.optInt(KEY_OFFER_TYPE, TYPE_DIRECT);
        subType = obj.optInt(KEY_SUB_TYPE, SUBTYPE_NONE);

        offerId = obj.getLong(KEY_OFFER_ID);
        route = new RouteData(obj.getJSONObject(KEY_ROUTE));
        // extra starts as an empty JobOfferExtra, so it stays non-null when the key is missing or
        // its mapping fails.
        extra = new JobOfferExtra();
        try{
            JSONObject extraobj = obj.optJSONObject(KEY_EXTRA);
            if(extraobj != null){
                extra = CommonJSONMapper.get().readValue(extraobj.toString(),JobOfferExtra.class);
            }
        }catch(Throwable e){
        }
        info = obj.optString(KEY_INFO, "");

        source = obj.optInt(KEY_SOURCE);

        client = new ClientInfo.Client();
        client.readJson(obj.getJSONObject(KEY_CLIENT));
        expires = obj.getLong(KEY_EXPIRES);
        // The wire value is seconds, e.g. 1500 becomes 1500000 ms.
        pickupTime = obj.optLong(KEY_PICKUP_TIME) * 1000L;
        statusFlags = obj.optInt(KEY_STATUS_FLAGS);
    }

    /**
     * True only when every bit of flag is set: with statusFlags 6, flag 2 gives true but flag 10
     * gives false.
     */
    public boolean hasStatusFlag(int flag) {
        return (this.statusFlags & flag) == flag;
    }

    public void setStatusFlags(int flags) {
        this.statusFlags = flags;
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put(KEY_OFFER_ID, offerId);
        obj.put(KEY_SUB_TYPE, subType);
        obj.put(KEY_CLIENT, client.toJsonObject());
        obj.put(KEY_ROUTE, route.toJsonObject());
        try{
            // If Jackson cannot serialize extra, the stack trace is printed and the extra key is
            // left out of the output.
            obj.put(KEY_EXTRA, new JSONObject(CommonJSONMapper.get().writeValueAsString(extra)));
        }catch(Throwable e){
            e.printStackTrace();
        }

        obj.put(KEY_INFO, info);
        obj.put(KEY_SOURCE, source);
        obj.put(KEY_EXPIRES, expires);
        obj.put(KEY_OFFER_TYPE, offerType);
        // Integer division truncates: 1500999 ms is written as 1500, so sub-second precision is
        // lost on a round trip.
        obj.put(KEY_PICKUP_TIME, pickupTime / 1000);
        obj.put(KEY_STATUS_FLAGS, statusFlags);
        return obj;
    }

    public JobOffer(JSONObject obj) throws JSONException {
        readJson(obj);
    }

}
