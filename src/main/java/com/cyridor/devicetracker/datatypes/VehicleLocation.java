package com.cyridor.devicetracker.datatypes;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A vehicle's reported position, sent as [cid, vid, dlon, dlat, bearing] with the coordinates in
 * micro degrees relative to a reference point.
 */
public class VehicleLocation {
    public int clientId;
    public int vehicleId;
    public MicroLatLng position;
    public int bearing;

    public VehicleLocation(JSONArray a, MicroLatLng ref) throws JSONException {
        clientId = a.getInt(0);
        vehicleId = a.getInt(1);
        // The deltas add to the reference: ref lon 13400000 with dlon -250 gives 13399750. ref
        // must not be null.
        position = new MicroLatLng(ref.lon + a.getInt(2), ref.lat + a.getInt(3));
        bearing = a.optInt(4, 0);
    }
}
