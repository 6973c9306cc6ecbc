/*
 * Reports the outcome of a gateway's card registration attempt.
 */
package com.cyridor.app.payment.gateway;

import org.json.JSONObject;

public interface CardResultCallback {
    void onFailure(Exception e);

    void onSuccess(JSONObject payload);
}
