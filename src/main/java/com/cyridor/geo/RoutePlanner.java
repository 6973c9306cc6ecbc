/*
 * Turns a from and a to position into an address for each end and a route between them, holding
 * requests back while the positions keep changing. setPositions stores both points in Endpoint
 * records and, once either has moved far enough, posts updateTask; the task reverse-geocodes ends
 * that moved over 10 m, requests a route once either moved over 50 m, and reposts itself until
 * both ends are settled. Replies come back through onAddress and routeCallback, which drop stale
 * ones by request counter, update the shared RouteData and status, and report each change to
 * listeners as a STATE_ code.
 */
package com.cyridor.geo;

import android.location.Address;
import android.os.Handler;
import android.util.Log;

import com.cyridor.devicetracker.datatypes.GeoPoint;
import com.cyridor.devicetracker.datatypes.RouteData;
import com.cyridor.web.JsonCallback;

import routing.Router;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RoutePlanner implements Geocoder.GeocodeCallback {
	public interface StateListener {
		public void onStateChanged(int stateType);
	}
	
	public static final int STATE_STATUS_CHANGED=1;
	public static final int STATE_FROM_CHANGED=2;
	public static final int STATE_TO_CHANGED=3;
	public static final int STATE_FROM_GEOCODING=4;
	public static final int STATE_TO_GEOCODING=5;
	
	public static final int STATUS_ERROR = 0;
	public static final int STATUS_ROUTING = 1;
	public static final int STATUS_READY = 2;
	
	public static final int ENDPOINT_FROM = 0;
	public static final int ENDPOINT_TO = 1;
	
	/**
	 * One end of the route: its current position, the position committed at the last scheduling,
	 * where the last geocode and route began, and the earliest times the next geocode and route
	 * may go out.
	 */
	class Endpoint {
		long geocodeDelayMs = 1500;
		long routeDelayMs = 3000;
		GeoPoint geocodedPosition = new GeoPoint();
		GeoPoint routedPosition = new GeoPoint();
		int requestCount = 0;
		GeoPoint position = new GeoPoint();
		GeoPoint lastPosition = new GeoPoint();
		Address address;
		long nextGeocodeTime = 0;
		long nextRouteTime = 0;
		
		/**
		 * Passes only after the commitPosition delay has elapsed and the position still isSameAs
		 * the one committed at scheduling, so a point that keeps changing is never sent.
		 */
		boolean canGeocode(long currentTime) {
			return currentTime > nextGeocodeTime && position.isSameAs(lastPosition);
		}
		boolean canRoute(long currentTime) {
			return currentTime > nextRouteTime && position.isSameAs(lastPosition);
		}
		boolean isCurrentRequest(Integer id) {
			return requestCount == id;
		}
		boolean hasMovedForGeocode() {
			return GeoUtils.distance(geocodedPosition, position) > 10;
		}
		boolean hasMovedForRoute() {
			return GeoUtils.distance(routedPosition, position) > 50;
		}
		boolean hasMoved() {
			return hasMovedForGeocode() || hasMovedForRoute();
		}
		void setAddress(Address addr) {
			address = addr;
		}
		Integer beginGeocode(GeoPoint gp) {
			geocodedPosition = new GeoPoint(gp);
			return ++requestCount;
		}
		void setRouteOrigin(GeoPoint op) {
			routedPosition = new GeoPoint(op);
		}
		void setPosition(GeoPoint gp) {
			position = new GeoPoint(gp);
		}
		
		/**
		 * Only a real change restarts the delays, and only for the limits it passed: a 30 m move
		 * exceeds the 10 m geocode limit but not the 50 m route limit, so only nextGeocodeTime
		 * moves to now + 1500 ms.
		 */
		void commitPosition() {
			if (!position.isSameAs(lastPosition)) {
				markGeocodeTime();
				markRouteTime();
			}
			lastPosition = position;
		}
		
		void markGeocodeTime() {
			if (hasMovedForGeocode()) {
				nextGeocodeTime = System.currentTimeMillis() + geocodeDelayMs;
			}
		}
		
		void markRouteTime() {
			if (hasMovedForRoute()) {
				nextRouteTime = System.currentTimeMillis() + routeDelayMs;
			}
		}
	}
	
	
	/**
	 * Only the reply to the latest request is used; if an end has moved over 50 m since that
	 * request, the status stays ROUTING because an update is still pending.
	 */
	public JsonCallback routeCallback = new JsonCallback() {
		@Override
		public void onResult(String method, Object tag, JSONObject data) {
			if ((Integer)tag == requestId) {
				try {
					router.parseRoute(data,route);
					if (fromEndpoint.hasMovedForRoute() || toEndpoint.hasMovedForRoute()) {
						// continue with an update request
					} else {
						status = STATUS_READY;
					}
					notifyStateChanged(STATE_STATUS_CHANGED);
				} catch (JSONException e) {
					Log.i(getClass().getName(), "Failed to get route " + e.getMessage());
					status = STATUS_ERROR;
					notifyStateChanged(STATE_STATUS_CHANGED);
				} catch (IOException e) {
					Log.i(getClass().getName(), "Failed to get route " + e.getMessage());
					status = STATUS_ERROR;
					notifyStateChanged(STATE_STATUS_CHANGED);
				}
			}
		}

		@Override
		public int onError(String method, Object tag, int code) {
			if ((Integer)tag == requestId) {
				status = STATUS_ERROR;
				route.pointCount = 0;
				route.duration = 0;
				route.points.clear();
				notifyStateChanged(STATE_STATUS_CHANGED);
			}
			return code;
		}		
	};
	
	RouteData								route = new RouteData();
	Router									router;
	Geocoder								geocoder;
	int										requestId = 0;
	int										status = STATUS_ERROR;
	
	ArrayList<StateListener>				listeners = new ArrayList<StateListener>();
	
	Endpoint								fromEndpoint = new Endpoint(), 
											toEndpoint = new Endpoint();
	Handler									handler = new Handler();
	boolean									updateScheduled = false;
	Runnable 								updateTask = new Runnable() {
		@Override
		public void run() {
			updateScheduled = false;
			
			long currentTime = System.currentTimeMillis();
			
			// Listeners hear the geocoding state on every pass while the end is unsettled, even
			// before the delay lets a request go out.
			if (fromEndpoint.hasMovedForGeocode()) {
				notifyStateChanged(STATE_FROM_GEOCODING);
				if (fromEndpoint.canGeocode(currentTime)) {
					Log.i(getClass().getName(), "geocode - from");
					// beginGeocode records this position as geocoded, so the end stops counting as
					// moved for geocoding; its counter and the endpoint index form the reply
					// reference.
					geocoder.reverseGeocode(fromEndpoint.position, RoutePlanner.this, new Integer [] {fromEndpoint.beginGeocode(fromEndpoint.position), ENDPOINT_FROM});
				}
			}
			
			if (toEndpoint.hasMovedForGeocode()) {
				notifyStateChanged(STATE_TO_GEOCODING);
				if (toEndpoint.canGeocode(currentTime)) {
					Log.i(getClass().getName(), "geocode - to");
					geocoder.reverseGeocode(toEndpoint.position, RoutePlanner.this, new Integer [] {toEndpoint.beginGeocode(toEndpoint.position), ENDPOINT_TO});
				}
			}
			
			if (fromEndpoint.hasMovedForRoute() || toEndpoint.hasMovedForRoute()) {
				// The origins are set before the zero check, so a zero end gets no request yet
				// stops counting as moved for routing.
				if (fromEndpoint.canRoute(currentTime) && toEndpoint.canRoute(currentTime)) {
					fromEndpoint.setRouteOrigin(fromEndpoint.position);
					toEndpoint.setRouteOrigin(toEndpoint.position);
					
					if (fromEndpoint.position.isNonZero() && toEndpoint.position.isNonZero()) {
						Log.i(getClass().getName(), "updating route");
						requestId += 1;
						router.requestRoute(fromEndpoint.position, toEndpoint.position, routeCallback, requestId);
						fromEndpoint.markRouteTime();
					}
				}
				if (status != STATUS_ROUTING) {
					status = STATUS_ROUTING;
					notifyStateChanged(STATE_STATUS_CHANGED);
				}
			}
			
			// With no further moves, setPositions at 0 ms sets geocode to 1500 and route to 3000;
			// passes run about every 333 ms, the geocode goes out on the first pass after 1500 and
			// the route on the first pass after 3000, and then the loop stops.
			if (fromEndpoint.hasMoved() || toEndpoint.hasMoved()) {
				scheduleUpdate();
			}
		}
	};
		
	
	public RoutePlanner(Router router,Geocoder geocoder) {
		this.route.points = new ArrayList<>();
		this.router = router;
		this.geocoder = geocoder;
	}
	
	private void notifyStateChanged(int stateType) {
		for (StateListener l : listeners) {
			l.onStateChanged(stateType);
		}
	}
	
	/**
	 * Positions are committed at scheduling time, which is what canGeocode and canRoute compare
	 * against later; the flag allows only one pending post.
	 */
	private void scheduleUpdate() {
		if (!updateScheduled) {
			updateScheduled = true;
			fromEndpoint.commitPosition();
			toEndpoint.commitPosition();
			handler.postDelayed(updateTask, 333);
		}
	}
	
	@Override
	public void onAddress(Address address, GeoPoint position, Object ref) {
		// ref is the array built in updateTask: the request counter, then the endpoint index.
		Integer [] refParts = (Integer[])ref;
		int endpoint = refParts[1];
		Endpoint ep = (endpoint == ENDPOINT_FROM) ? fromEndpoint : toEndpoint;
		
		if (ep.isCurrentRequest(refParts[0])) {
			ep.setAddress(address);
			
			// Listeners are notified before the route's address text is set, so a listener reading
			// the route in this callback still sees the previous text.
			notifyStateChanged((endpoint == ENDPOINT_FROM) ? STATE_FROM_CHANGED : STATE_TO_CHANGED);
			
			if (endpoint == ENDPOINT_FROM) {
				route.fromAddress = GeoUtils.joinAddress(address, ", ");
			} else {
				route.toAddress = GeoUtils.joinAddress(address, ", ");
			}
		}
	}

	@Override
	public void onAddresses(List<Address> addresses, String keywords, Object ref) {
		
	}
	
	public Address getFromAddress() {
		return fromEndpoint.address;
	}
	
	public RouteData getRoute() {
		return route;
	}
	
	public int getStatus() {
		return status;
	}
	
	public Address getToAddress() {
		return toEndpoint.address;
	}
	
	public void addListener(StateListener l) {
		if (!listeners.contains(l)) {
			listeners.add(l);
		}
	}
	
	public void removeListener(StateListener l) {
		listeners.remove(l);
	}
	
	public void setPositions(GeoPoint from, GeoPoint to) {
		fromEndpoint.setPosition(from);
		toEndpoint.setPosition(to);
		route.fromPosition = fromEndpoint.position;
		route.toPosition = toEndpoint.position;
		
		
		if (fromEndpoint.hasMoved() || toEndpoint.hasMoved()) {
			scheduleUpdate();
		}
	}
}
