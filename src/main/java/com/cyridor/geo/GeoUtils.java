package com.cyridor.geo;

import android.location.Address;

import com.cyridor.devicetracker.datatypes.GeoPoint;

public class GeoUtils {

	/**
	 * Great-circle distance in metres.
	 */
	public static double distance(GeoPoint from, GeoPoint to) {
		return GeoMath.haversineDistance(from, to);
	}

	/**
	 * The address lines joined with the separator; null for no address.
	 */
	public static String joinAddress(Address address, String separator) {
		if (address == null)
			return null;
		StringBuilder s = new StringBuilder();
		// An address without lines has max index -1 and gives an empty string, not null.
		for (int i = 0; i <= address.getMaxAddressLineIndex(); ++i) {
			if (i > 0)
				s.append(separator);
			s.append(address.getAddressLine(i));
		}
		return s.toString();
	}
}
