/*
 * Answers the GeocodeProvider lookups by passing each call straight to the platform geocoder. The
 * platform reports a failure as IOException, which goes on to the caller unchanged.
 */
package com.cyridor.geo;

import android.content.Context;
import android.location.Address;

import java.io.IOException;
import java.util.List;

/**
 * Lookups through the platform's android.location.Geocoder; the platform reports failure with an
 * IOException.
 */
public class AndroidGeocodeProvider implements GeocodeProvider {
	private final android.location.Geocoder geocoder;

	public AndroidGeocodeProvider(Context context) {
		geocoder = new android.location.Geocoder(context);
	}

	@Override
	public List<Address> findByLatLng(double lat, double lon, int maxResults) throws IOException {
		return geocoder.getFromLocation(lat, lon, maxResults);
	}

	@Override
	public List<Address> findByAddress(String address, int maxResults) throws IOException {
		return geocoder.getFromLocationName(address, maxResults);
	}

	@Override
	public List<Address> findInBounds(String address, int maxResults, double lat1, double lon1, double lat2, double lon2) throws IOException {
		// The bounds pass through unchanged as the platform's lower-left latitude and longitude,
		// then the upper-right ones.
		return geocoder.getFromLocationName(address, maxResults, lat1, lon1, lat2, lon2);
	}
}
