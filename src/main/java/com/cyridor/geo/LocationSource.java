/*
 * Keeps the latest GPS and network fixes that a subclass feeds in through onLocationUpdate, picks
 * the better one as the current location, rates its quality and passes it to listeners. Subclasses
 * supply startUpdates, stopUpdates and refresh; the first listener added starts updates and
 * removing the last one stops them. Each non-null update reruns the selection, which notifies
 * every listener whenever a GPS or network fix is held.
 */
package com.cyridor.geo;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.cyridor.devicetracker.datatypes.GeoPoint;

import java.util.ArrayList;
import java.util.List;

public abstract class LocationSource {
	public static final int QUALITY_HIGH = 0;
	public static final int QUALITY_LOW = 1;
	public static final int QUALITY_NONE = 2;
	
	public interface PositionListener {
		public void onLocationChanged(Location location);
		public void onUnavailable();
	}
	
	private Context context;
	private List<PositionListener>	listeners = new ArrayList<PositionListener>();
	private Location			gpsLocation = null,
								networkLocation = null, 
								location = null;
	private int 				quality = QUALITY_NONE;
	private boolean				started = false;
	
	protected abstract void startUpdates();
	protected abstract void stopUpdates();
	public abstract void refresh();
	
	/**
	 * The seed location has provider "none"; both stored fixes are still null here, so the
	 * selection call leaves this seed in place.
	 */
	public LocationSource(Context context, GeoPoint initial) {
		this.context = context;
		location = new Location("none");
		if (initial != null) {
			location.setLatitude(initial.lat);
			location.setLongitude(initial.lon);
		}
		
		selectBestLocation();
	}
	
	private void notifyListeners() {
		for (PositionListener l : listeners) {
			l.onLocationChanged(location);
		}
	}
	
	private void setGpsLocation(Location loc){
        gpsLocation = loc;
    }
    
    /**
     * Only a GPS fix with accuracy under 50 m counts as high: GPS at 30 m gives QUALITY_HIGH,
     * while GPS at 80 m or any network fix gives QUALITY_LOW.
     */
    private void updateLocation(Location loc) {
        if (loc != null) {
        	location = loc;
        	
        	if (loc.getProvider().equals(LocationManager.GPS_PROVIDER) && loc.hasAccuracy()) {
        		quality = loc.getAccuracy() < 50 ? QUALITY_HIGH : QUALITY_LOW;
        	} else {
        		quality  = QUALITY_LOW;
        	}
        	notifyListeners();
        }
    }
    
    private void setNetworkLocation(Location loc){
    	networkLocation = loc;
    }
    
    /**
     * The flag keeps a second listener from starting updates twice.
     */
    private void start() {
    	if (!started) {
    		startUpdates();
    		started = true;
    	}
    }
    
    private void stop() {
    	stopUpdates();
    	started = false;
    }
    
    public void addListener(PositionListener l) {
    	if (!listeners.contains(l)) {
    		listeners.add(l);
    		start();
    	}
    }
    
    /**
     * Quality and the stored fixes are kept, so the next selection replaces this empty location
     * again.
     */
    public void reset() {
    	location = new Location("none");
    	notifyListeners();
    }
    
    public int getQuality() {
    	return quality;
    }
    
    public long getLocationTime(int which) {
    	switch (which) {
    	case LocationFix.PROVIDER_GPS:
    		if (gpsLocation != null) {
    			return gpsLocation.getTime();
    		}
    		// without a GPS fix, fall back to the network fix
    	case LocationFix.PROVIDER_NETWORK:
    		if (networkLocation != null) {
    			return networkLocation.getTime();
    		}
    	// Returns 0 when no usable fix exists or for any other provider code.
    	default:
    		return 0;
    	}
    }
    
    public Location getLocation() {
    	return location;
    }
    
    public boolean isGpsEnabled() {
    	try {
    		return ((LocationManager)context.getSystemService(Context.LOCATION_SERVICE)).isProviderEnabled(LocationManager.GPS_PROVIDER);
    	} catch (Exception e) {
    		e.printStackTrace();
    		return true;
    	}
    }

	protected void notifyUnavailable() {
		for (PositionListener l : listeners) {
			l.onUnavailable();
		}
	}
    
    public void removeListener(PositionListener l) {
    	listeners.remove(l);
    	if (listeners.isEmpty()) {
    		stop();
    	}
    }
    
    /**
     * Fixes from other providers are not stored, yet the selection still reruns and re-sends the
     * current best fix.
     */
    public void onLocationUpdate(Location l) {
    	if (l != null) {
    		if (l.getProvider().equals(LocationManager.GPS_PROVIDER)) {
    			setGpsLocation(l);
    		} else if (l.getProvider().equals(LocationManager.NETWORK_PROVIDER)) {
    			setNetworkLocation(l);
    		}
    		
    		selectBestLocation();
    	}
    }
    
    protected void selectBestLocation() {
        if (gpsLocation != null && networkLocation != null) {
            // GPS wins unless the network fix is at least 120 s newer; integer division truncates,
            // so 119999 ms gives 119 and keeps GPS, 150000 ms gives 150 and picks network, and an
            // older network fix gives a negative value and keeps GPS.
            if ((networkLocation.getTime() - gpsLocation.getTime()) / 1000 < 120) {
                updateLocation(gpsLocation);
            } else {
            	updateLocation(networkLocation);
            }
        } else if (gpsLocation != null) {
            updateLocation(gpsLocation);
        } else if (networkLocation != null) {
            updateLocation(networkLocation);
        }
    }
	
}
