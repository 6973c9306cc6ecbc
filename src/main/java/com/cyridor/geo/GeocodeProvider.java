package com.cyridor.geo;

import android.location.Address;

import java.io.IOException;
import java.util.List;

/**
 * One source of geocoding lookups. A null list or an IOException means the provider failed and
 * the Geocoder moves on to the next one; an empty list means nothing was found.
 */
public interface GeocodeProvider {
	/**
	 * maxResults caps the list size; fewer results, or none, is a normal answer.
	 */
	public List<Address> findByLatLng(double lat,double lon,int maxResults) throws IOException;
	public List<Address> findByAddress(String address,int maxResults) throws IOException;
	public List<Address> findInBounds(String address,int maxResults,double lat1,double lon1,double lat2,double lon2) throws IOException;
}
