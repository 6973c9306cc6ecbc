/*
 * Serves vehicle positions handed to it by the caller instead of polling for them: setVehicles
 * replaces the list and announces the change. Vehicle details still come from a VehicleStore that
 * loads them on demand. While the source is active, each arrival of details is announced with the
 * same update event, so observers refresh in both cases.
 */
package com.cyridor.reactnativepassenger.liveview.core;

import android.content.Context;

import com.cyridor.devicetracker.datatypes.VehicleInfo;
import com.cyridor.devicetracker.datatypes.VehicleLocation;
import com.cyridor.web.HttpErrorListener;

import java.util.ArrayList;
import java.util.List;

public class StaticVehicleSource implements LiveViewSource {

    Context context;

    VehicleRequests socketClient;
    VehicleStore poller;

    ArrayList<VehicleLocation> vehicles = new ArrayList<VehicleLocation>();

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
            getEvents().dispatch(EventType.VEHICLES_LOCATIONS_UPDATE);
        }
    };


    public StaticVehicleSource(Context context_, VehicleRequests.ServerUrlProvider p) {
        super();
        socketClient = new VehicleRequests(p, listener);
        poller = new VehicleInfoLoader(p, listener);
    }


    @Override
    public List<VehicleLocation> getVehicles() {
        return this.vehicles;
    }

    @Override
    public void activate() {
        // Only the store subscription is switched on here; this source does no polling.
        poller.addListener(storeListener);
    }

    @Override
    public void setVehicles(List<VehicleLocation> vehicleLocations) {
        // The list is replaced rather than merged, and a null argument leaves it empty.
        this.vehicles.clear();
        if(vehicleLocations != null) {
            this.vehicles.addAll(vehicleLocations);
        }
        // The event is sent on every call, even when the list is unchanged or emptied, and whether
        // or not the source is active.
        getEvents().dispatch(EventType.VEHICLES_LOCATIONS_UPDATE);
    }

    private EventDispatcher eventDispatcher = new EventDispatcher();

    @Override
    public EventDispatcher getEvents() {
        return eventDispatcher;
    }



    @Override
    public VehicleInfo findVehicle(int companyId, int vehicleId_) {
        // Returns null on a cache miss. A miss with a nonzero vehicle id queues a fetch, whose
        // result is announced through storeListener while the source is active.
        return this.poller.getVehicle(companyId, vehicleId_);
    }

    @Override
    public void deactivate() {
        poller.removeListener(this.storeListener);
    }

    public VehicleStore getPoller() {
        return this.poller;
    }

}
