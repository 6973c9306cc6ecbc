/*
 * Holds one vehicle's latest position and bearing plus its resolved vehicle info, and exposes them
 * as a TrackedPosition so a map marker can follow it.
 */
package com.cyridor.reactnativepassenger.liveview.core;

import com.cyridor.devicetracker.datatypes.MicroLatLng;
import com.cyridor.devicetracker.datatypes.VehicleInfo;
import com.cyridor.reactnativepassenger.maps.marker.TrackedPosition;

import org.json.JSONObject;

public class VehicleItem implements TrackedPosition {
    public MicroLatLng location;
    public int bearing;
    public VehicleInfo vehicle;

    @Override
    public double getLongitude() {
        return location.toGeoPoint().lon;
    }

    @Override
    public double getLatitude() {
        return location.toGeoPoint().lat;
    }

    public String getDisplayId() {
        if(vehicle != null && vehicle.tags != null) {
            return vehicle.tags.optString("display_id");
        }
        return null;
    }

    @Override
    public int getBearing() {
        return bearing;
    }

    @Override
    public String getId() {
        // Needs vehicle to be set. The packed id is the same key VehicleItemMap stores this item
        // under, so passing getId() to findItem finds the item again.
        return Long.toString(VehicleInfo.packId(vehicle.clientId, vehicle.vehicleId));
    }
}
