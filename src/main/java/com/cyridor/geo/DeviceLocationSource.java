package com.cyridor.geo;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

import com.cyridor.devicetracker.datatypes.GeoPoint;

/**
 * LocationSource fed by the device's LocationManager: updates from the GPS and network providers
 * while listeners are attached; the listeners hear onUnavailable once both providers are off.
 */
public class DeviceLocationSource extends LocationSource {
	static final long MIN_TIME_MS = 1000;
	/**
	 * GPS comes first, so in refresh a network fix is fed after the GPS one.
	 */
	static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

	private final LocationManager manager;

	private final LocationListener listener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			onLocationUpdate(location);
		}

		@Override
		public void onProviderDisabled(String provider) {
			// Reported only when both providers are off; losing one while the other still runs is
			// not reported.
			if (!isGpsEnabled() && !manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
				notifyUnavailable();
		}
	};

	public DeviceLocationSource(Context context, GeoPoint initial) {
		super(context, initial);
		manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	@Override
	protected void startUpdates() {
		for (String provider : PROVIDERS) {
			// Providers the device lacks are skipped, since requesting one would throw. Updates
			// come at most about once a second, with no minimum distance.
			if (manager.getProvider(provider) != null)
				manager.requestLocationUpdates(provider, MIN_TIME_MS, 0, listener);
		}
	}

	@Override
	protected void stopUpdates() {
		// Removes this one listener from every provider at once.
		manager.removeUpdates(listener);
	}

	/**
	 * Feeds the providers' last known fixes, e.g. to have a position before the first update.
	 */
	@Override
	public void refresh() {
		for (String provider : PROVIDERS) {
			// getLastKnownLocation gives null for a provider without a fix; that null is passed on
			// as is.
			onLocationUpdate(manager.getLastKnownLocation(provider));
		}
	}
}
