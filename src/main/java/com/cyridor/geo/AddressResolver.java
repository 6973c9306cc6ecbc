package com.cyridor.geo;

import android.location.Address;

/**
 * Turns a provider's address into the one handed to the callbacks: one that lacks address lines
 * (as platform geocoders may return) gets line 0 composed from its parts. A missing address
 * stays null.
 */
public class AddressResolver {

	public Address resolve(Address address) {
		// Android reports -1 when an address has no lines; an address that already has a line is
		// returned unchanged.
		if (address == null || address.getMaxAddressLineIndex() >= 0)
			return address;
		StringBuilder line = new StringBuilder();
		// Builds "street number, postcode town, country"; missing parts and their separators are
		// skipped.
		append(line, join(address.getThoroughfare(), address.getSubThoroughfare(), " "), ", ");
		append(line, join(address.getPostalCode(), address.getLocality(), " "), ", ");
		append(line, address.getCountryName(), ", ");
		// The feature name is used only when every other part is missing.
		if (line.length() == 0 && address.getFeatureName() != null)
			line.append(address.getFeatureName());
		// With no parts at all no line is set, and the address still has no lines. Otherwise the
		// passed address is changed in place.
		if (line.length() > 0)
			address.setAddressLine(0, line.toString());
		return address;
	}

	private static String join(String a, String b, String separator) {
		StringBuilder s = new StringBuilder();
		append(s, a, separator);
		append(s, b, separator);
		return s.length() > 0 ? s.toString() : null;
	}

	private static void append(StringBuilder s, String part, String separator) {
		if (part == null || part.isEmpty())
			return;
		if (s.length() > 0)
			s.append(separator);
		s.append(part);
	}
}
