package com.cyridor.app.util;

import com.cyridor.common.cardpay.IdCard;

import org.json.JSONException;
import org.json.JSONObject;

public class IdCardJsonSerializer {

    /** {"type": ..., "number": ...}, the shape of an entry of "id_cards". */
    public static JSONObject toJson(IdCard idCard) throws JSONException {
        JSONObject json = new JSONObject();
        // org.json's put drops the key for a null value, and readIdCards then rejects the entry.
        json.put("type", idCard.type);
        json.put("number", idCard.number);
        return json;
    }
}
