/*
 * Keeps the current set of vehicles, keyed by a long packed from client and vehicle ids and
 * rebuilt from each batch of locations passed to updateItems. Every access locks the map, so
 * updates and lookups can come from different threads. getItems returns a copied list, but the
 * items in it are the same objects that later updates change. Vehicle info is fetched through the
 * resolver only for vehicles that are not stored yet.
 */
package com.cyridor.reactnativepassenger.liveview.core;

import androidx.annotation.Nullable;

import com.cyridor.devicetracker.datatypes.MicroLatLng;
import com.cyridor.devicetracker.datatypes.VehicleInfo;
import com.cyridor.devicetracker.datatypes.VehicleLocation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public class VehicleItemMap {

    public interface VehicleDataResolver {
        VehicleInfo resolve(VehicleLocation vehicleLocation);
    }

    /**
     * Holds only items whose vehicle info has resolved, because updateItems stores nothing else.
     */
    private final HashMap<Long, VehicleItem> vehicleItems = new HashMap<>();
    private VehicleDataResolver provider;

    public VehicleItemMap(VehicleDataResolver provider) {

        this.provider = provider;
    }

    public @Nullable
    VehicleItem findItem(String id) {
        // Throws NumberFormatException for ids that are not decimal longs; the lookup is done
        // under the map lock, as updateItems changes the map on another thread.
        long lid = Long.parseLong(id);

        synchronized (vehicleItems) {
            return vehicleItems.get(lid);
        }
    }

    public Collection<VehicleItem> getItems() {
        synchronized (vehicleItems) {
            return new ArrayList<>(vehicleItems.values());
        }
    }

    public void updateItems(List<VehicleLocation> vehicleLocations) {

        synchronized (vehicleItems) {
            List<Long> vehicleIds = new ArrayList<>();

            for (VehicleLocation vl : vehicleLocations) {

                Long id = VehicleInfo.packId(vl.clientId, vl.vehicleId);

                vehicleIds.add(id);

                VehicleItem item = vehicleItems.get(id);

                // If not exists -> create
                VehicleItem vehicleItem = item == null ? new VehicleItem() : item;

                vehicleItem.location = new MicroLatLng(vl.position.lon, vl.position.lat);
                vehicleItem.bearing = vl.bearing;

                // If vehicle info not available -> fetch it
                if (vehicleItem.vehicle == null) {
                    // Only new items reach this point, since an item is stored only after its info
                    // resolves. A vehicle whose info stays null is not stored, so it is resolved
                    // again on every update until the resolver returns a value.
                    VehicleInfo vehicle = provider.resolve(vl);

                    if (vehicle != null) {
                        vehicleItem.vehicle = vehicle;

                        // Update if necessary
                        if (item == null) {
                            vehicleItems.put(id, vehicleItem);
                        }
                    }
                }
            }

            // Any stored vehicle missing from this batch is dropped, so an empty list clears the
            // map. The keys are copied first because removing entries while iterating a HashMap's
            // keySet would throw.
            List<Long> storedIds = new ArrayList<>(vehicleItems.keySet());
            for (Long v : storedIds) {
                if (!vehicleIds.contains(v)) {
                    vehicleItems.remove(v);
                }
            }
        }
    }
}
