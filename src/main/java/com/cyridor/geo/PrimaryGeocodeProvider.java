package com.cyridor.geo;

/**
 * The Maps geocode API on its main host; the base URL is read from the system property
 * {@value #BASE_URL_PROPERTY}.
 */
public class PrimaryGeocodeProvider extends MapsApiGeocoder {
	public static final String BASE_URL_PROPERTY = "cyridor.geo.primary.url";

	public PrimaryGeocodeProvider() {
		// The default applies only when the property is unset; an empty value is used as it is.
		super(System.getProperty(BASE_URL_PROPERTY, "https://maps.googleapis.com"));
	}
}
