/*
 * Holds one position fix as a GeoPoint with a provider code and an accuracy, built from an Android
 * Location or from explicit values, and measures distances from it with Location.distanceBetween.
 * The compute methods take a caller's results array, so a longer array also receives the bearings
 * that distanceBetween writes after the distance.
 */
package com.cyridor.geo;

import android.location.Location;
import android.location.LocationManager;

import com.cyridor.devicetracker.datatypes.GeoPoint;

public class LocationFix {
	public static final int PROVIDER_NONE=0;
	public static final int PROVIDER_GPS=1;
	public static final int PROVIDER_NETWORK=2;
	public static final int	PROVIDER_OTHER=3;
	
	private GeoPoint position = new GeoPoint();
	private int providerType = PROVIDER_NONE;
	private float accuracy = 0;
	
	/**
	 * A null location leaves the empty default point, PROVIDER_NONE and accuracy 0.
	 */
	public LocationFix(Location lastKnown) {
		if (lastKnown != null) {
			position.lat = lastKnown.getLatitude();
			position.lon = lastKnown.getLongitude();
			accuracy = lastKnown.getAccuracy();
			
			// Providers other than GPS and network are PROVIDER_OTHER; a location without one stays
			// PROVIDER_NONE.
			if (lastKnown.getProvider() != null) {
				if (LocationManager.GPS_PROVIDER.equals(lastKnown.getProvider())) {
					providerType = PROVIDER_GPS;
				} else if (LocationManager.NETWORK_PROVIDER.equals(lastKnown.getProvider())) {
					providerType = PROVIDER_NETWORK;
				} else {
					providerType = PROVIDER_OTHER;
				}
			}
		}
	}
	
	public LocationFix(GeoPoint position, int providerType, float accuracy) {
		// The GeoPoint is stored as given, so later changes the caller makes to it show up in this
		// fix.
		this.position = position;
		this.providerType = providerType;
		this.accuracy = accuracy;
	}
	
	public LocationFix() {
		
	}
	
	public float distanceTo(GeoPoint point) {
		// A one-element array asks distanceBetween for the distance in meters only, in results[0].
		float [] results = {0};
		computeDistanceTo(point, results);
		return results[0];
	}
	
	public float distanceTo(LocationFix other) {
		return distanceTo(other.position);
	}
	
	public void computeDistanceTo(GeoPoint point, float [] results) {
		Location.distanceBetween(position.lat, position.lon, point.lat, point.lon, results);
	}
	
	public void computeDistanceToFix(LocationFix other, float [] results) {
		Location.distanceBetween(position.lat, position.lon, other.position.lat, other.position.lon, results);
	}
	
	public float getAccuracy() {
		return accuracy;
	}

	public GeoPoint getPosition() {
		return position;
	}

	public int getProviderType() {
		return providerType;
	}


	/**
	 * Location reports 0 when it has no accuracy, so 0, also the default here, reads as no
	 * accuracy.
	 */
	public boolean hasAccuracy() {
		return accuracy > 0;
	}


	public void setPosition(GeoPoint position) {
		this.position = position;
	}
	
	
}
