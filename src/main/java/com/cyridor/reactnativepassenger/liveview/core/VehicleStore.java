/*
 * Caches vehicle details and company names for the live view and loads missing vehicles lazily. A
 * lookup that misses queues the vehicle's packed company-and-vehicle key, and a flush posted 500
 * ms later groups all pending keys by company into one request, which the subclass sends. Replies
 * are parsed back into the cache, which removes their keys from the pending set and notifies
 * listeners once per reply. The pending set and the pollScheduled flag link these steps: keys stay
 * pending until they are answered, and only one flush is scheduled at a time.
 */
package com.cyridor.reactnativepassenger.liveview.core;

import android.os.Handler;

import com.cyridor.devicetracker.datatypes.VehicleInfo;
import com.cyridor.web.JsonCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//A source / cache for vehicles. Keeps track of a vehicle's name, and allows updating or adding vehicles
public abstract class VehicleStore implements JsonCallback {

    /**
     * Passed as the company argument of the single notification after each parsed reply, with a
     * vehicle id of 0.
     */
    public static final int INITIAL_LEVEL = 1;

    public class Company {
        public String name;
    }
    Handler handler = new Handler();
    /**
     * Keyed by VehicleInfo.packId(company, vehicleId), the same key used for pending requests.
     */
    HashMap<Long,VehicleInfo> vehiclesById = new HashMap<Long,VehicleInfo>();
    HashMap<Integer, Company> companiesById = new HashMap<Integer,Company>();

    /**
     * Holds the keys that were asked for but not yet answered. A key stays here across flushes
     * until its vehicle arrives or an error clears the set.
     */
    protected HashSet<Long> pendingKeys = new HashSet<Long>();

    /**
     * True from the moment a flush is posted until it sends its request.
     */
    protected boolean pollScheduled = false;

    protected abstract void sendPendingRequest(HashMap<Integer,ArrayList<Integer>> orderRequest);

    /**
     * Picks the first non-empty name in this order: the vehicle's "coname" tag, then vehiclename,
     * then the company name; with no company it returns null. The company name is returned as it
     * is, even when it is empty or null.
     */
    public static String resolveName(VehicleInfo vehicle, String vehiclename, Company c) {
        String newName = null;
        if(vehicle != null) {
            newName = vehicle.tags.optString("coname");
            if(newName != null && newName.length() > 0) {
                return newName;
            }
        }

        if(vehiclename != null && vehiclename.length() > 0) {
            return vehiclename;
        }

        if(c != null) {
            return c.name;
        }

        return null;
    }

    public Company getCompany(int company) {
        return this.companiesById.get(company);
    };

    public String getVehicleName(int company, int vehicleId) {
        Company c = this.companiesById.get(company);
        VehicleInfo vehicle = null;
        // A vehicle id of 0 skips the vehicle lookup, so the company name is resolved. This method
        // reads only the cache and never queues a request.
        if(vehicleId != 0) {
            long key = VehicleInfo.packId(company, vehicleId);
            vehicle = vehiclesById.get(key);
        }
        return resolveName(vehicle, null, c);
    }

    public int size() {
        return this.vehiclesById.size();
    }

    public VehicleInfo getVehicle(int company, int vehicleId) {
        long key = VehicleInfo.packId(company, vehicleId);
        VehicleInfo vehicle = vehiclesById.get(key);
        if(vehicle != null) {
            return vehicle;
        }
        // A miss returns null at once, and the caller learns of the loaded vehicle through a
        // listener. A vehicle id of 0 is never requested.
        if(vehicleId != 0) {
            //request vehicle details
            this.requestVehicle(key);
        }
        return null;
    }

    private void requestVehicle(Long key) {
        //cluster in 500ms intervals
        if(!this.pendingKeys.contains(key)) {
            this.pendingKeys.add(key);

            // Only the first key added since the last flush schedules a new one, and any queued
            // flush is removed first, so at most one is posted. Example: keys queued at 0 ms and
            // at 200 ms both go out in the flush at 500 ms.
            if(!this.pollScheduled) {
                this.pollScheduled = true;
                handler.removeCallbacks(this.flushTask);
                handler.postDelayed(this.flushTask, 500);
            }
        }

        //batch requests using a pending buffer
        //flush after 500ms to an http request
    }

    private void flushPending() {
        if(!this.pendingKeys.isEmpty()) {
            HashMap<Integer,ArrayList<Integer>> orderRequest = new HashMap<Integer,ArrayList<Integer>>();
            // Every pending key is sent, including any that were sent before but not yet answered.
            // Example: keys (5,12), (5,13) and (7,1) become {5:[12,13], 7:[1]}, with list order
            // following the set's iteration order.
            for(Long key : this.pendingKeys) {
                Integer company = VehicleInfo.getHighPart(key);
                Integer vid = VehicleInfo.getLowPart(key);
                ArrayList<Integer> vehicles = orderRequest.get(company);
                if(vehicles == null) {
                    vehicles = new ArrayList<>();
                    orderRequest.put(company, vehicles);
                }
                vehicles.add(vid);
            }
            // pendingKeys is not cleared here; a key leaves it when parseVehicleInfos stores its
            // vehicle.
            this.sendPendingRequest(orderRequest);
            this.pollScheduled = false;
        }
    }

    private Runnable flushTask = new Runnable() {
        @Override
        public void run() {
            flushPending();
        }
    };

    ArrayList<VehicleListener> listeners = new ArrayList<VehicleListener>();

    public interface VehicleListener {
        void onVehicleUpdate(int company, int vehicleId);
    }

    private void notifyListeners(int company, int vehicleId) {
        for(VehicleListener listener : this.listeners) {
            listener.onVehicleUpdate(company, vehicleId);
        }
    }
    public void addListener(VehicleListener listener) {
        // Duplicate registrations are ignored, so each listener is called once per notification.
        if(!this.listeners.contains(listener)) {
            this.listeners.add(listener);
        }
    };

    public void removeListener(VehicleListener listener) {
        this.listeners.remove(listener);
    };

    protected void parseVehicleInfos(JSONObject data) {
        try {
            // Expects {"co":[{"cid":...,"name":...,"vs":[vehicle objects]}]}. Each vehicle is
            // keyed by the company id together with the vehicleId read from the vehicle's own
            // JSON.
            JSONArray companies = data.getJSONArray("co");
            for(int i=0; i<companies.length(); ++i) {
                JSONObject c = companies.getJSONObject(i);
                int cid = c.getInt("cid");
                JSONArray vehicles = c.getJSONArray("vs");
                for(int j=0; j < vehicles.length(); ++j) {
                    JSONObject vinfo = vehicles.getJSONObject(j);
                    VehicleInfo vinfoObj = new VehicleInfo();
                    vinfoObj.fromJson(vinfo);
                    Long key = VehicleInfo.packId(cid, vinfoObj.vehicleId);
                    // A reply replaces any cached entry for the same key and takes that key off
                    // the pending set.
                    this.vehiclesById.put(key, vinfoObj);
                    this.pendingKeys.remove(key);
                }
                // The company name is stored only the first time the company is seen, and names in
                // later replies are ignored.
                if(this.companiesById.get(cid) == null) {
                    Company company = new Company();
                    company.name = c.getString("name");
                    companiesById.put(cid, company);
                }
            }

            // One notification covers the whole reply rather than each vehicle. On a JSON error,
            // entries parsed before the error stay cached and no notification is sent.
            notifyListeners(INITIAL_LEVEL, 0);
        } catch(JSONException e) {
            e.printStackTrace();
        }
    }


}
