/*
 * Checks GeoMath distances, bearings, degree spans and bounds against known values, and checks how
 * LocationFix maps providers. Distances are compared across the geodesic, haversine and
 * micro-degree haversine forms, each within its own tolerance. GeoPoint takes longitude before
 * latitude throughout.
 */
package com.cyridor.geo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.location.Location;
import android.location.LocationManager;

import com.cyridor.devicetracker.datatypes.GeoPoint;
import com.cyridor.devicetracker.datatypes.MicroLatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GeoMathTest {
    static final GeoPoint STOCKHOLM = new GeoPoint(18.0686, 59.3293);
    static final GeoPoint UPPSALA = new GeoPoint(17.6389, 59.8586);

    @Test
    public void distancesAgreeAcrossMethods() {
        double geodesic = GeoMath.geodesicDistance(STOCKHOLM, UPPSALA);
        assertEquals(64000, geodesic, 1000);
        // Haversine may differ from the geodesic by 0.5%, about 320 m here.
        assertEquals(geodesic, GeoMath.haversineDistance(STOCKHOLM, UPPSALA), geodesic * 0.005);
        assertEquals(GeoMath.haversineDistance(STOCKHOLM, UPPSALA),
                GeoMath.haversineDistanceScaled(new MicroLatLng(STOCKHOLM), new MicroLatLng(UPPSALA)), 0.5);
        assertEquals(0, GeoMath.geodesicDistance(STOCKHOLM, STOCKHOLM), 1e-6);
    }

    @Test
    public void bearingsSpansAndBounds() {
        GeoPoint origin = new GeoPoint(0, 0);
        assertEquals(0, GeoMath.bearing(origin, new GeoPoint(0, 1)), 1e-9);
        // Due south may come back as 180 or -180, so only the magnitude is checked.
        assertEquals(180, Math.abs(GeoMath.bearing(origin, new GeoPoint(0, -1))), 1e-9);
        assertEquals(90, GeoMath.bearing(origin, new GeoPoint(1, 0)), 1e-9);
        assertEquals(GeoMath.bearing(STOCKHOLM, UPPSALA),
                GeoMath.bearingOfPoints(new MicroLatLng(STOCKHOLM), new MicroLatLng(UPPSALA)), 1e-3);

        double[] spans = new double[2];
        GeoMath.computeDegreeSpans(origin, spans);
        // At the equator, one degree spans about 111320 m of longitude, in index 0, and 110574 m
        // of latitude, in index 1.
        assertEquals(111320, spans[0], 100);
        assertEquals(110574, spans[1], 100);

        GeoPoint ul = new GeoPoint();
        GeoPoint br = new GeoPoint();
        GeoMath.computeBounds(STOCKHOLM, 2000, 1000, ul, br);
        // The ul corner lies west and south of the centre, at lower latitude.
        assertTrue(ul.lon < STOCKHOLM.lon && ul.lat < STOCKHOLM.lat);
        // The 2000 m width runs east-west and the 1000 m height runs north-south.
        assertEquals(2000, GeoMath.geodesicDistance(new GeoPoint(ul.lon, STOCKHOLM.lat),
                new GeoPoint(br.lon, STOCKHOLM.lat)), 20);
        assertEquals(1000, GeoMath.geodesicDistance(new GeoPoint(STOCKHOLM.lon, ul.lat),
                new GeoPoint(STOCKHOLM.lon, br.lat)), 10);
        assertEquals(1.6f * 1000, GeoMath.adjustDistance(1000), 20);
        assertEquals(1855, GeoMath.travelTimeForDistance(25000), 1);
    }

    @Test
    public void locationFixTakesProviderAndDistance() {
        Location gps = new Location(LocationManager.GPS_PROVIDER);
        gps.setLatitude(STOCKHOLM.lat);
        gps.setLongitude(STOCKHOLM.lon);
        gps.setAccuracy(5);
        LocationFix fix = new LocationFix(gps);
        assertEquals(LocationFix.PROVIDER_GPS, fix.getProviderType());
        assertTrue(fix.hasAccuracy());
        assertEquals(GeoMath.geodesicDistance(STOCKHOLM, UPPSALA), fix.distanceTo(UPPSALA), 100);
        assertEquals(LocationFix.PROVIDER_NETWORK,
                new LocationFix(new Location(LocationManager.NETWORK_PROVIDER)).getProviderType());
        assertEquals(LocationFix.PROVIDER_OTHER, new LocationFix(new Location("fused")).getProviderType());
        // A null Location is accepted and reports no provider and no accuracy.
        LocationFix none = new LocationFix((Location) null);
        assertFalse(none.hasAccuracy());
        assertEquals(LocationFix.PROVIDER_NONE, none.getProviderType());
    }
}
