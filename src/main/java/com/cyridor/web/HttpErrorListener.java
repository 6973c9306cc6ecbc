package com.cyridor.web;

/**
 * Hears the status codes of REST requests (the bits StatusNotifier knows, e.g. 32768 for a network
 * error, 16384 for a malformed reply). Each callback is optional: a listener overrides those it
 * wants and the others ignore the code.
 */
public interface HttpErrorListener {

	/**
	 * The raw status of a failed request (RestClient, JsonRestClient).
	 */
	default void onRequestStatus(int code) {}

	/**
	 * The status a JsonCallback's onError returned for a failed request (JsonRestClient).
	 */
	default void onResponseStatus(int code) {}

	/**
	 * A failed request, as the token requests of the payment gateways report it.
	 */
	default void onError(int code) {}

	/**
	 * Like the callbacks above, these do nothing unless overridden.
	 */
	default void onStatus(int code) {}

	default void onResponse(int code) {}

	default void onClientError(int responseCode) {}

	default void onServerError(int responseCode) {}
}
