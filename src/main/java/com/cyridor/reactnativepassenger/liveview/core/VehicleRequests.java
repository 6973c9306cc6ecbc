/*
 * Builds the two JSON queries of the live vehicle protocol and sends them through the inherited
 * REST client to the server's live endpoint. One query asks for vehicle details by company and
 * vehicle id; the other asks for vehicle locations within map bounds. Replies go to the caller's
 * JsonCallback along with the command name.
 */
package com.cyridor.reactnativepassenger.liveview.core;

import com.cyridor.devicetracker.datatypes.Bounds;
import com.cyridor.devicetracker.protocol.json.ProtocolCommand;
import com.cyridor.web.HttpErrorListener;
import com.cyridor.web.JsonCallback;
import com.cyridor.web.JsonRestClient;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//Creates vehicle info and location requests to the server
//performs the http request

public class VehicleRequests extends JsonRestClient implements ProtocolCommand  {

    final ServerUrlProvider server;

    public interface ServerUrlProvider {
        String getBaseUrl();
    }

    public VehicleRequests(ServerUrlProvider provider, HttpErrorListener errorListener) {
        super(errorListener);
        this.server = provider;
    }

    @Override
    protected String getUrl() {
        // The base URL is read on every request, so a change in the provider takes effect on the
        // next call.
        return this.server.getBaseUrl()+"/TaxiServer/live";
    }

    /**
     * Example: {5:[12,13]} becomes {"co":[{"cid":5,"vids":[12,13]}]}, and an empty map sends an
     * empty "co" array.
     */
    public void requestVehicleInfos(Map<Integer, ArrayList<Integer>> orderRequest, JsonCallback callback) {
        try {
            JSONArray companies = new JSONArray();
            for(Map.Entry<Integer, ArrayList<Integer>> e : orderRequest.entrySet()) {
                JSONObject company = new JSONObject();
                JSONArray vehicles = new JSONArray();
                company.put("cid", e.getKey());
                company.put("vids", vehicles);
                for(Integer vehicleId : e.getValue()) {
                    vehicles.put(vehicleId);
                }
                companies.put(company);
            }
            JSONObject request = new JSONObject();
            request.put("co", companies);
            // This request passes no tag.
            this.get(CommandType.GET_VEHICLEINFOS.name, request, callback, null);
        } catch(JSONException e) {
            // On a JSON error, no request is sent and the callback is never called.
            e.printStackTrace();
        }
    }

    public void requestVehicleLocations(Bounds bounds, String appId, JsonCallback callback, Object tag) {
        try {
            JSONObject request = new JSONObject();

            request.put("bounds", bounds.toJson());
            // The tag is passed through unchanged, so the caller can match the reply to its
            // request.
            request.put("app_id", appId);

            this.get(ProtocolCommand.CommandType.GET_VEHICLELOCATIONS.name, request, callback, tag);
        } catch(JSONException e) {
            e.printStackTrace();
        }
    }

}
