/*
 * Drives a RoutePlanner against a local maps stub that answers both geocoding and routing. It then
 * checks the finished route, the two resolved addresses and the order of the listener
 * notifications. setUp starts the stub, points both the primary geocode provider and the Router at
 * it through system properties, and resets the Geocoder's static provider index. tearDown stops
 * the stub. Replies arrive asynchronously, so the tests poll with GeocoderTest.await instead of
 * asserting straight after plan().
 */
package com.cyridor.geo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cyridor.devicetracker.datatypes.GeoPoint;
import com.cyridor.devicetracker.datatypes.RouteData;
import com.cyridor.stub.maps.MapsApiStub;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import routing.Router;

@RunWith(RobolectricTestRunner.class)
public class RoutePlannerTest {
    static final GeoPoint MARIENPLATZ = new GeoPoint(11.57549, 48.13743), OSTBAHNHOF = new GeoPoint(11.60490, 48.12745);
    MapsApiStub stub;
    RoutePlanner planner;
    /**
     * Each listener call as text: "status" plus the planner's status for a status change, or
     * "state" plus the notified value otherwise. The tests check both the order and the membership
     * of these entries.
     */
    final List<String> heard = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        stub = MapsApiStub.start();
        System.setProperty(PrimaryGeocodeProvider.BASE_URL_PROPERTY, stub.url());
        System.setProperty(Router.BASE_URL_PROPERTY, stub.url());
        // The provider index is a static field, so it outlives each test in the same process;
        // without this reset, one test's provider choice would leak into the next.
        Geocoder.providerIndex = 0;
    }

    @After
    public void tearDown() {
        stub.stop();
    }

    void plan() {
        planner = new RoutePlanner(new Router(), new Geocoder(RuntimeEnvironment.getApplication()));
        // The listener reads getStatus() at the moment it is notified, so each entry records the
        // status current at that call.
        planner.addListener(state -> heard.add(state == RoutePlanner.STATE_STATUS_CHANGED ? "status" + planner.getStatus() : "state" + state));
        // The listener is added before the positions are set, so notifications fired by
        // setPositions are recorded too.
        planner.setPositions(MARIENPLATZ, OSTBAHNHOF);
    }

    @Test
    public void plansTheRouteAndNamesBothEnds() throws Exception {
        plan();
        // Waits for both addresses as well as READY, because each end of the route is geocoded on
        // its own and may finish after the route.
        GeocoderTest.await(() -> planner.getStatus() == RoutePlanner.STATUS_READY && planner.getToAddress() != null && planner.getFromAddress() != null);
        RouteData route = planner.getRoute();
        assertEquals("Marienplatz 1, 80331 München, Germany", route.fromAddress);
        assertEquals("Friedenstraße 10, 81671 München, Germany", GeoUtils.joinAddress(planner.getToAddress(), ", "));
        // pointCount has to agree with the size of the points list.
        assertEquals(route.points.size(), route.pointCount);
        assertTrue(route.pointCount > 10);
        assertTrue(route.duration > 300 && route.duration < 600);
        assertEquals(OSTBAHNHOF.lat, route.points.get(route.pointCount - 1).lat, 1e-5);
        assertTrue(heard.toString(), heard.indexOf("status1") < heard.indexOf("status2"));
        assertTrue(heard.contains("state2") && heard.contains("state3"));
    }

    @Test
    public void routerErrorClearsTheRouteAndOldRepliesAreIgnored() throws Exception {
        // The Router's base URL gets an extra path under the stub; the test then waits for status
        // 0 and expects the route to be cleared.
        System.setProperty(Router.BASE_URL_PROPERTY, stub.url() + "/v9");
        plan();
        // Seeds the route with a point and a count of 1, so the asserts below can see that the
        // error reset them to empty and 0.
        planner.getRoute().points.add(MARIENPLATZ);
        planner.getRoute().pointCount = 1;
        GeocoderTest.await(() -> heard.contains("status0"));
        assertEquals(0, planner.getRoute().pointCount);
        assertTrue(planner.getRoute().points.isEmpty());

        heard.clear();
        JSONObject reply = new JSONObject("{\"status\":\"OK\",\"routes\":[{\"legs\":[{\"duration\":{\"value\":60}}],\"overview_polyline\":{\"points\":\"_p~iF~ps|U\"}}]}");
        // requestId - 1 tags an older request; both its result and its error must be ignored,
        // which leaves the status at ERROR and fires no listener.
        planner.routeCallback.onResult("", planner.requestId - 1, reply);
        planner.routeCallback.onError("", planner.requestId - 1, 404);
        assertEquals(RoutePlanner.STATUS_ERROR, planner.getStatus());
        assertTrue(heard.isEmpty());
        // A reply that is no route is an error too.
        planner.routeCallback.onResult("", planner.requestId, new JSONObject("{\"status\":\"ZERO_RESULTS\"}"));
        // For the current request id, a reply with no routes produces exactly one notification,
        // status 0.
        assertEquals(List.of("status0"), heard);
    }
}
