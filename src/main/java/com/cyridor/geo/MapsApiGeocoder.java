/*
 * Base class for providers that call a geocoding JSON web service at a base URL set by the
 * subclass. Each find method builds a GET URL under /maps/api/geocode/json with sensor=true and
 * the default locale's language. fetchAddresses runs the request, reads the body as UTF-8, and
 * hands it to parseResults. Status OK yields the parsed addresses, ZERO_RESULTS an empty list, and
 * any other status or a protocol or JSON error yields null, which Geocoder treats as a failure.
 * Other IOExceptions reach the caller.
 */
package com.cyridor.geo;

import android.location.Address;
import android.util.Log;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

abstract public class MapsApiGeocoder implements
						GeocodeProvider {

	private String baseUrl;
	
	public MapsApiGeocoder(String url) {
		baseUrl = url;
	}

	private List<Address> parseResults(JSONObject object,int maxResults) throws JSONException {

		String status = object.getString("status");
		List<Address> addresses = new ArrayList<Address>();
		
		if ("OK".equalsIgnoreCase(status)) {
			JSONArray results = object.getJSONArray("results");

			// The cap counts entries examined, not entries added: with maxResults 6 and one
			// unparseable entry among the first six, at most five come back.
			for (int i = 0; i < results.length() && i < maxResults; i++) {
				Address address = parseAddress(results.getJSONObject(i));
				
				if (address != null) {
					addresses.add(address);
				}
			}
		}else if(!"ZERO_RESULTS".equalsIgnoreCase(status)){
			return null;
		}

		return addresses;
	}

	private List<Address> fetchAddresses(String query,int maxResults) throws IOException{
		HttpGet get = new HttpGet(query);
		HttpClient client = new DefaultHttpClient();

		try {
			HttpResponse response = client.execute(get);
			HttpEntity entity = response.getEntity();

			// UTF-8 applies only when the response declares no charset of its own.
			String responseBody = EntityUtils.toString(entity, HTTP.UTF_8);

			JSONObject jsonObj = new JSONObject(responseBody);
			return parseResults(jsonObj,maxResults);

		} catch (ClientProtocolException e) {
			Log.e(MapsApiGeocoder.class.getName(),
					"Error calling GWS.", e);
		} catch (JSONException e) {
			Log.e(MapsApiGeocoder.class.getName(),
					"Error parsing GWS response.", e);	
		} finally {
			// Each lookup has its own client, so its connections are closed with it.
			client.getConnectionManager().shutdown();
		}
		// Reached only after a logged protocol or JSON error. Because ClientProtocolException is
		// caught first, any other IOException propagates after the client is shut down.
		return null;

	}
	

	@Override
	public List<Address> findByLatLng(double lat,double lon,int maxResults) throws IOException{
		// A null Locale formats without localization, so %f always writes a dot and six decimals:
		// latitude 12.5 becomes 12.500000.
		String query = String.format((Locale) null,
				getBaseUrl()
						+ "/maps/api/geocode/json?latlng=%f,%f"
						+ "&sensor=true&language="+Locale.getDefault().getLanguage(),
				lat,lon);
		
		return fetchAddresses(query, maxResults);
	}
	
	@Override
	public List<Address> findByAddress(String address,int maxResults) throws IOException{
		String reqbody = String.format((Locale) null, "address=%s&sensor=true&language=%s",
				URLEncoder.encode(address, "UTF-8"),
				Locale.getDefault().getLanguage());
		
		String query = getBaseUrl() + "/maps/api/geocode/json?" + reqbody;
		
		return fetchAddresses(query, maxResults);
	}
	
	@Override
	public List<Address> findInBounds(String address,int maxResults,double lat1,double lon1,double lat2,double lon2) throws IOException{
		// The whole bounds string is URL-encoded, so its comma and vertical bar reach the service
		// percent-encoded.
		String bounds = String.format((Locale) null,"%f,%f|%f,%f",lat1,lon1,lat2,lon2);
		String reqbody = String.format((Locale) null, 
				"address=%s&bounds=%s&sensor=true&language=%s",
						URLEncoder.encode(address, "UTF-8"),
						URLEncoder.encode(bounds, "UTF-8"),
						Locale.getDefault().getLanguage());
		
		String query = getBaseUrl() + "/maps/api/geocode/json?" + reqbody;
		
		return fetchAddresses(query, maxResults);		
	}

	public String getBaseUrl() {
		return baseUrl;
	}

	/**
	 * Returns null when formatted_address, geometry.location.lat or geometry.location.lng is
	 * missing, and parseResults then skips that entry.
	 */
	Address parseAddress(JSONObject result) {

		try {
			Address address = new Address(Locale.getDefault());

			address.setAddressLine(0, result.getString("formatted_address"));

			JSONObject geometry = result.getJSONObject("geometry");
			JSONObject location = geometry.getJSONObject("location");

			address.setLatitude(location.getDouble("lat"));
			address.setLongitude(location.getDouble("lng"));

			return address;

		} catch (JSONException e) {
			return null;
		}
	}
	
	public List<Address> findByPlaceId(String id,int maxResults) throws IOException {
		String query = String.format(
						(Locale) null,
						getBaseUrl()
						+ "/maps/api/geocode/json?place_id=%s"
						+ "&sensor=true&language="+Locale.getDefault().getLanguage(),
				id);
		return fetchAddresses(query,maxResults);
	}

	protected void setBaseUrl(String baseUrl) {
		this.baseUrl = baseUrl;
	}
}
