/*
 * Runs geocoding, routing and location choice end to end against a local maps stub and Robolectric
 * shadows, and prints the results instead of asserting them. Both base-URL system properties point
 * at the stub, and callbacks append lines to one list. GeocoderTest.await idles the main looper
 * until the expected count or state arrives. The RoutePlanner is given the same Geocoder and is
 * polled until its route and both addresses are set. The stub is stopped before the location part,
 * which needs only the shadow LocationManager.
 */
package com.cyridor.geo;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;

import com.cyridor.devicetracker.datatypes.GeoPoint;
import com.cyridor.devicetracker.datatypes.RouteData;
import com.cyridor.stub.maps.MapsApiStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import routing.Router;

/** Geocodes two places, reverse-geocodes a point, plans a route, then picks one of two location fixes. */
@RunWith(RobolectricTestRunner.class)
public class GeoExample {

    @Test
    public void geocodeRouteAndLocate() throws Exception {
        MapsApiStub maps = MapsApiStub.start();
        System.setProperty(PrimaryGeocodeProvider.BASE_URL_PROPERTY, maps.url());
        System.setProperty(Router.BASE_URL_PROPERTY, maps.url());
        Context app = RuntimeEnvironment.getApplication();
        List<String> lines = new ArrayList<>();
        Geocoder geocoder = new Geocoder(app);
        Geocoder.GeocodeCallback print = new Geocoder.GeocodeCallback() {
            public void onAddress(Address address, GeoPoint point, Object token) {
                // Locale.ROOT keeps the period as decimal separator in the printed coordinates,
                // whatever the default locale is.
                lines.add(String.format(Locale.ROOT, "reverse %.5f,%.5f -> %s", point.lat, point.lon, GeoUtils.joinAddress(address, ", ")));
            }

            public void onAddresses(List<Address> addresses, String request, Object token) {
                for (Address a : addresses)
                    lines.add(String.format(Locale.ROOT, "geocode '%s' -> %s at %.5f,%.5f", request, a.getAddressLine(0), a.getLatitude(), a.getLongitude()));
            }
        };
        geocoder.geocode("Marienplatz", print, null);
        geocoder.geocode("Olympiapark München", print, null);
        // GeoPoint takes longitude first.
        geocoder.reverseGeocode(new GeoPoint(11.5610, 48.1395), print, null);
        // Blocks until the two geocodes and the reverse lookup have all printed; await fails the
        // test after 500 rounds.
        GeocoderTest.await(() -> lines.size() == 3);

        RoutePlanner planner = new RoutePlanner(new Router(), geocoder);
        planner.setPositions(new GeoPoint(11.55998, 48.14029), new GeoPoint(11.54663, 48.17388));
        GeocoderTest.await(() -> planner.getStatus() == RoutePlanner.STATUS_READY && planner.getToAddress() != null && planner.getFromAddress() != null);
        RouteData route = planner.getRoute();
        lines.add("route from " + route.fromAddress + " to " + route.toAddress);
        // The status prints as READY, or otherwise as its raw number.
        lines.add("status " + (planner.getStatus() == RoutePlanner.STATUS_READY ? "READY" : planner.getStatus())
                + ", " + route.pointCount + " points, " + route.duration + " s");
        maps.stop();

        DeviceLocationSource source = new DeviceLocationSource(app, null);
        LocationSource.PositionListener listener = new LocationSource.PositionListener() {
            public void onLocationChanged(Location l) {
                lines.add(String.format(Locale.ROOT, "location %s fix at %d s: %.4f,%.4f (quality %d)",
                        l.getProvider(), l.getTime() / 1000, l.getLatitude(), l.getLongitude(), source.getQuality()));
            }

            public void onUnavailable() {
                lines.add("location unavailable");
            }
        };
        source.addListener(listener);
        ShadowLocationManager manager = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        manager.simulateLocation(fix(LocationManager.GPS_PROVIDER, 100, 8, 48.1372, 11.5755));
        // The network fix is 150 s newer than the GPS one, beyond the 120 s margin that
        // DeviceLocationSourceTest asserts, so the chosen line should name network despite its 40
        // m accuracy.
        manager.simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 250, 40, 48.1401, 11.5601));
        ShadowLooper.idleMainLooper();
        source.removeListener(listener);
        // Reads the kept fix after the listener has been removed.
        lines.add("chosen: " + source.getLocation().getProvider() + " fix at " + source.getLocation().getTime() / 1000 + " s");
        lines.forEach(System.out::println);
    }

    /**
     * Works like DeviceLocationSourceTest.fix but takes chosen coordinates; wall and elapsed times
     * come from the same seconds.
     */
    static Location fix(String provider, long seconds, float accuracy, double lat, double lon) {
        Location l = new Location(provider);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(accuracy);
        l.setTime(seconds * 1000);
        l.setElapsedRealtimeNanos(seconds * 1_000_000_000L);
        return l;
    }
}
