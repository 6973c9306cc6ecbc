/*
 * Defines a source of vehicle positions for the live map view: it holds a location list, looks up
 * vehicle details, announces changes through an event dispatcher, and is switched on and off with
 * activate and deactivate.
 */
package com.cyridor.reactnativepassenger.liveview.core;

import com.cyridor.devicetracker.datatypes.VehicleInfo;
import com.cyridor.devicetracker.datatypes.VehicleLocation;
import com.cyridor.reactnativepassenger.maps.event.EventDispatcherBase;

import java.util.List;

public interface LiveViewSource {

    /**
     * There is a single event kind, and the implementations use it both for location updates and
     * for arrivals of vehicle details.
     */
    enum EventType {
        VEHICLES_LOCATIONS_UPDATE
    }

    class  EventDispatcher extends EventDispatcherBase<EventType> {

    }

    EventDispatcher getEvents();

    List<VehicleLocation> getVehicles();
    void setVehicles(List<VehicleLocation> vehicleLocations);
    VehicleInfo findVehicle(int companyId, int vehicleId);

    void activate();
    void deactivate();
}
