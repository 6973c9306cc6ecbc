package routing;

import com.cyridor.devicetracker.datatypes.GeoPoint;
import com.cyridor.devicetracker.datatypes.RouteData;
import com.cyridor.web.JsonCallback;
import com.cyridor.web.RestClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the Maps directions API for the route between two points and reads its reply into a
 * RouteData. The base URL is read from the system property {@value #BASE_URL_PROPERTY}.
 */
public class Router extends RestClient {
	public static final String BASE_URL_PROPERTY = "cyridor.routing.url";
	static final String DIRECTIONS_METHOD = "/maps/api/directions/json";

	public Router() {
		// Without the property, requests go to the public Maps host; the property is read once,
		// when the Router is built.
		super(System.getProperty(BASE_URL_PROPERTY, "https://maps.googleapis.com"), null);
	}

	/**
	 * The reply reaches the callback on this thread's looper, with the tag as its ref.
	 */
	public void requestRoute(GeoPoint from, GeoPoint to, JsonCallback callback, Object tag) {
		get(DIRECTIONS_METHOD, String.format((Locale) null, "origin=%f,%f&destination=%f,%f&sensor=true",
				from.lat, from.lon, to.lat, to.lon), callback, tag);
	}

	/**
	 * Fills the route's points (from the first route's overview polyline), pointCount and duration
	 * (seconds, summed over its legs). A status other than OK is an IOException; the route is left
	 * as it was when the reply cannot be read.
	 */
	public void parseRoute(JSONObject data, RouteData route) throws JSONException, IOException {
		// Compared without case, so "ok" passes too; any other status, such as ZERO_RESULTS, ends
		// here.
		String status = data.getString("status");
		if (!"OK".equalsIgnoreCase(status))
			throw new IOException("directions status " + status);
		// Only the first route is read; an empty routes array throws JSONException before anything
		// is changed.
		JSONObject first = data.getJSONArray("routes").getJSONObject(0);
		JSONArray legs = first.getJSONArray("legs");
		// Whole seconds in an int, summed over every leg of that route.
		int duration = 0;
		for (int i = 0; i < legs.length(); ++i) {
			duration += legs.getJSONObject(i).getJSONObject("duration").getInt("value");
		}
		// Decoding comes before the route is touched, so a truncated polyline leaves the old
		// points in place.
		ArrayList<GeoPoint> points = decodePolyline(first.getJSONObject("overview_polyline").getString("points"));
		route.points.clear();
		route.points.addAll(points);
		// pointCount is kept equal to the size of the points list.
		route.pointCount = points.size();
		route.duration = duration;
	}

	/**
	 * Encoded polyline: latitude and longitude deltas in 1e-5 degrees, each zigzagged and written
	 * in 5-bit groups, low group first, 0x20 marking that more follow, offset by 63.
	 */
	static ArrayList<GeoPoint> decodePolyline(String encoded) throws JSONException {
		ArrayList<GeoPoint> points = new ArrayList<GeoPoint>();
		int index = 0;
		// Running totals in 1e-5 degrees, value[0] latitude and value[1] longitude; each pair in
		// the string only adds to them.
		int[] value = new int[2];
		try {
			// A string that ends inside a pair runs charAt past its end, which the catch turns
			// into a JSONException.
			while (index < encoded.length()) {
				for (int k = 0; k < 2; ++k) {
					int shift = 0, result = 0, b;
					do {
						// Each character minus 63 gives six bits: the low five are data, and 0x20
						// says another group follows.
						b = encoded.charAt(index++) - 63;
						result |= (b & 0x1f) << shift;
						shift += 5;
					} while (b >= 0x20);
					// Zigzag: an odd result is negative, so result 3 gives ~1 = -2 and result 4
					// gives 2.
					value[k] += (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
				}
				// The constructor gets the longitude total first and the latitude second, e.g.
				// 4812345 becomes 48.12345.
				points.add(new GeoPoint(value[1] * 1e-5, value[0] * 1e-5));
			}
		} catch (StringIndexOutOfBoundsException e) {
			throw new JSONException("truncated polyline");
		}
		return points;
	}
}
