/*
 * Supplies live vehicle positions for the map by polling the server. Once activated, a throttle
 * repeatedly requests locations within the bounds given by a BoundsProvider, and each reply
 * replaces the vehicle list and dispatches a location-update event. A VehicleStore caches vehicle
 * details on demand, and each arrival of details is forwarded as the same event, so listeners
 * refresh in either case. activate and deactivate start and stop both the polling and the store
 * subscription.
 */
package com.cyridor.reactnativepassenger.liveview.core;

import android.content.Context;
import android.os.Handler;

import com.cyridor.devicetracker.datatypes.Bounds;
import com.cyridor.devicetracker.datatypes.MicroLatLng;
import com.cyridor.devicetracker.datatypes.VehicleInfo;
import com.cyridor.devicetracker.datatypes.VehicleLocation;
import com.cyridor.devicetracker.protocol.json.ProtocolCommand;
import com.cyridor.util.Throttle;
import com.cyridor.web.HttpErrorListener;
import com.cyridor.web.JsonCallback;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LiveVehicleSource implements LiveViewSource {


    public interface BoundsProvider {
        Bounds getBounds();
    }


    public class ThrottledRefresh extends Throttle {

        public ThrottledRefresh(Handler handler, int interval) {
            super(handler, interval, null);
            // The action reads socketClient, boundsProvider and appId only when it runs, which is
            // after the outer constructor has assigned them, even though this throttle is built
            // during field initialization.
            this.action = new ThrottleCallback<Integer>() {
                @Override
                public void execute(Integer tag) {
                    // The throttle's tag travels with the request and comes back in the callback,
                    // so that the same tag can be released.
                    socketClient.requestVehicleLocations(boundsProvider.getBounds(), appId, callback, tag);
                }
            };
        }

        private JsonCallback callback = new JsonCallback() {
            @Override
            public void onResult(String requestType_, Object tag, JSONObject data) {
                switch(ProtocolCommand.CommandType.fromName(requestType_) ) {
                    case GET_VEHICLELOCATIONS: {
                        parseLocations(data);
                        // The tag is released only after the list has been parsed and the event
                        // dispatched.
                        ThrottledRefresh.this.release((Integer)tag);
                        break;
                    }
                    default: {
                    }
                }
            }

            @Override
            public int onError(String requestType_, Object tag, int error) {
                switch(ProtocolCommand.CommandType.fromName(requestType_)) {
                    case GET_VEHICLELOCATIONS: {
                        // Failures release the tag as well, so both outcomes hand it back to the
                        // throttle.
                        ThrottledRefresh.this.release((Integer)tag);
                        break;
                    }
                    default: {
                        break;
                    }
                }
                return error;
            }
        };
    }

    Context context;


    VehicleRequests socketClient;
    VehicleStore pollClient;

    final BoundsProvider boundsProvider;


    ArrayList<VehicleLocation> vehicles = new ArrayList<VehicleLocation>();
    String appId;


    /**
     * The no-argument Handler binds to the Looper of the constructing thread, so this source must
     * be created on a thread that has one.
     */
    Handler handler = new Handler();

    /**
     * Locations are requested at most once a second (the throttle interval is in ms).
     */
    Throttle throttle = new ThrottledRefresh(handler, 1000);


    HttpErrorListener listener = new HttpErrorListener() {

        @Override
        public void onClientError(int responseCode) {

        }

        @Override
        public void onServerError(int responseCode) {

        }
    };

    VehicleStore.VehicleListener storeListener = new VehicleStore.VehicleListener() {

        @Override
        public void onVehicleUpdate(int company, int vehicleId) {
            // When vehicle details arrive from the store, this is reported as a location update,
            // so observers re-read the list and their lookups.
            getEvents().dispatch(EventType.VEHICLES_LOCATIONS_UPDATE);
        }
    };


    public LiveVehicleSource(Context context_, VehicleRequests.ServerUrlProvider p, BoundsProvider boundsProvider_, String appId_) {
        super();


        // Two request clients are in use: this one for locations, and the store's own client,
        // created inside VehicleInfoLoader, for vehicle details.
        socketClient = new VehicleRequests(p, listener);
        this.appId = appId_;
        pollClient = new VehicleInfoLoader(p, listener);


        this.boundsProvider = boundsProvider_;


    }



    private void parseLocations(JSONObject obj) {
        try {
            // Each location entry is decoded against the shared "ref" point from the same reply.
            MicroLatLng reference = new MicroLatLng(obj.getJSONArray("ref"));
            JSONArray locs = obj.getJSONArray("vlocs");

            // The list is replaced wholesale; a missing "ref" or "vlocs" or a malformed entry
            // throws before clearing and keeps the old list.
            ArrayList<VehicleLocation> parsed = new ArrayList<VehicleLocation>();
            for(int i=0; i < locs.length(); ++i) {
                parsed.add(new VehicleLocation(locs.getJSONArray(i), reference));
            }
            this.vehicles.clear();
            this.vehicles.addAll(parsed);
            // The event fires only after a complete parse. On a JSON error, the exception is
            // printed and no event is sent.
            getEvents().dispatch(EventType.VEHICLES_LOCATIONS_UPDATE);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setVehicles(List<VehicleLocation> vehicleLocations) {
        //not used by this implementation
    }

    @Override
    public List<VehicleLocation> getVehicles() {
        // Returns the internal list itself, not a copy, so its contents change on every parse.
        return this.vehicles;
    }

    @Override
    public void activate() {
        throttle.start(false); //request live position periodically
        // addListener ignores a listener that is already registered, so activating twice does not
        // duplicate notifications.
        pollClient.addListener(storeListener);
    }

    private EventDispatcher eventDispatcher = new EventDispatcher();

    @Override
    public EventDispatcher getEvents() {
        return eventDispatcher;
    }



    @Override
    public VehicleInfo findVehicle(int companyId, int vehicleId_) {
        // Returns the cached details or null. On a miss with a nonzero vehicle id, the store
        // queues a batched request, and storeListener dispatches an update when the details
        // arrive.
        return this.pollClient.getVehicle(companyId, vehicleId_);
    }

    @Override
    public void deactivate() {
        // Stops polling and unsubscribes from the store, leaving the last vehicle list in place.
        this.throttle.stop();
        pollClient.removeListener(this.storeListener);
    }

    public VehicleStore getPoller() {
        return this.pollClient;
    }

}
