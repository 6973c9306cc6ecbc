/*
 * Drives DeviceLocationSource through Robolectric's shadow LocationManager and records each
 * callback as provider, fix time in seconds and the source's quality. The fixes show when a
 * network fix replaces GPS. Both providers are then disabled to reach onUnavailable, and removing
 * the last listener must unregister it from the manager.
 */
package com.cyridor.geo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeviceLocationSourceTest {

    /**
     * Wall time and elapsed realtime are set from the same seconds, so fix ages agree whichever
     * clock is read.
     */
    static Location fix(String provider, long seconds, float accuracy) {
        Location l = new Location(provider);
        l.setLatitude(48.1);
        l.setLongitude(11.5);
        l.setTime(seconds * 1000);
        l.setElapsedRealtimeNanos(seconds * 1_000_000_000L);
        l.setAccuracy(accuracy);
        return l;
    }

    @Test
    public void gpsWinsUntilTheNetworkFixIs120sNewer() {
        Context app = RuntimeEnvironment.getApplication();
        ShadowLocationManager manager = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        DeviceLocationSource source = new DeviceLocationSource(app, null);
        List<String> heard = new ArrayList<>();
        LocationSource.PositionListener listener = new LocationSource.PositionListener() {
            public void onLocationChanged(Location location) {
                heard.add(location.getProvider() + location.getTime() / 1000 + "/" + source.getQuality());
            }

            public void onUnavailable() {
                heard.add("unavailable");
            }
        };
        source.addListener(listener);
        manager.simulateLocation(fix(LocationManager.GPS_PROVIDER, 60, 10));
        // 179 s is 119 s after the GPS fix, so GPS is kept and reported again; 180 s reaches the
        // 120 s margin, and the network fix takes over.
        manager.simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 179, 30));
        manager.simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 180, 30));
        // A later GPS fix wins back even at 80 m accuracy.
        manager.simulateLocation(fix(LocationManager.GPS_PROVIDER, 190, 80));
        // Callbacks are posted to the main looper and arrive only when it is idled.
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("gps60/0", "gps60/0", "network180/1", "gps190/1"), heard);

        manager.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        manager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        ShadowLooper.idleMainLooper();
        assertEquals("unavailable", heard.get(heard.size() - 1));

        source.removeListener(listener);
        assertTrue(manager.getLocationUpdateListeners().isEmpty());
    }
}
