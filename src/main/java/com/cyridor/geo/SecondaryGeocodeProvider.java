package com.cyridor.geo;

/**
 * The Maps geocode API on its second host; the base URL is read from the system property
 * {@value #BASE_URL_PROPERTY}.
 */
public class SecondaryGeocodeProvider extends MapsApiGeocoder {
	public static final String BASE_URL_PROPERTY = "cyridor.geo.secondary.url";

	public SecondaryGeocodeProvider() {
		// Same rule as the primary host: only an unset property falls back to this default.
		super(System.getProperty(BASE_URL_PROPERTY, "https://maps.google.com"));
	}
}
