package com.cyridor.geo;

import android.location.Address;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Last resort that needs no service: a point becomes an address named by its coordinates, and a
 * query that is itself a "lat,lon" pair is found at that point. It never fails, so a lookup that
 * reaches it always ends.
 */
public class FallbackGeocodeProvider implements GeocodeProvider {

	private static Address coordinateAddress(double lat, double lon) {
		Address address = new Address(Locale.getDefault());
		// A null locale means no localization, so the decimal point is always '.': 52.5, 13.4
		// gives "52.50000, 13.40000".
		address.setAddressLine(0, String.format((Locale) null, "%.5f, %.5f", lat, lon));
		address.setLatitude(lat);
		address.setLongitude(lon);
		return address;
	}

	@Override
	public List<Address> findByLatLng(double lat, double lon, int maxResults) {
		List<Address> addresses = new ArrayList<Address>();
		// A maxResults of zero or less gives an empty list, never null.
		if (maxResults > 0)
			addresses.add(coordinateAddress(lat, lon));
		return addresses;
	}

	@Override
	public List<Address> findByAddress(String address, int maxResults) {
		// Only exactly two comma-separated numbers match: "52.5,13.4" is found, while a street
		// address or three parts gives an empty list.
		String[] parts = address.split(",");
		if (parts.length == 2) {
			try {
				return findByLatLng(Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim()), maxResults);
			} catch (NumberFormatException e) {
				// not a coordinate pair
			}
		}
		return new ArrayList<Address>();
	}

	/**
	 * Bounds only bias a search by name; a coordinate query is found wherever it lies.
	 */
	@Override
	public List<Address> findInBounds(String address, int maxResults, double lat1, double lon1, double lat2, double lon2) {
		return findByAddress(address, maxResults);
	}
}
