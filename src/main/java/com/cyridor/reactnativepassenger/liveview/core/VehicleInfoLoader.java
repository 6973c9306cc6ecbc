/*
 * Completes VehicleStore by sending its batched detail requests through its own VehicleRequests
 * client, and it serves as that client's callback. Successful replies are parsed into the store's
 * cache. On failure, the pending keys are dropped so that the next lookup asks again.
 */
package com.cyridor.reactnativepassenger.liveview.core;

import android.os.Handler;

import com.cyridor.devicetracker.protocol.json.ProtocolCommand;
import com.cyridor.web.HttpErrorListener;
import com.cyridor.web.JsonCallback;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class VehicleInfoLoader extends VehicleStore implements JsonCallback {

    VehicleRequests client;

    Handler handler2 = new Handler();

    public VehicleInfoLoader(VehicleRequests.ServerUrlProvider p, HttpErrorListener errorListener) {
        this.client = new VehicleRequests(p, errorListener);
    };

    @Override
    public void onResult(String requestType_, Object tag, JSONObject data) {
        switch(ProtocolCommand.CommandType.fromName(requestType_)) {
            case GET_VEHICLEINFOS: {
                // Only GET_VEHICLEINFOS replies are handled; other command types are ignored.
                this.parseVehicleInfos(data);
                break;
            }
            default: {
            }
        }
    }



    @Override
    public int onError(String requestType_, Object tag, int error) {
        switch(ProtocolCommand.CommandType.fromName(requestType_)) {
            case GET_VEHICLEINFOS: {
                //clear pending keys
                pendingKeys.clear();
                // Clearing the keys lets later lookups of the same vehicles request them again,
                // since requestVehicle skips any key that is already pending.
                pollScheduled = false;
                break;
            }
            default: {
            }
        }
        return error;
    }


    @Override
    protected void sendPendingRequest(HashMap<Integer,ArrayList<Integer>> orderRequest) {
        // Each flush becomes one request, answered through this object's onResult or onError.
        this.client.requestVehicleInfos(orderRequest, this);
    }

}
