/*
 * Runs the live-vehicle pipeline end to end under Robolectric and prints what the map shows
 * instead of asserting. A LiveServerStub holds two companies, two display types and four vehicles.
 * LiveVehicleSource polls it for the bounds, VehicleItemMap resolves items back to source
 * vehicles, and LiveVehicleMarkers with SimpleMarkerManager and MapMarkerFactory place markers on
 * an InMemoryMarkerMap, loading icons through VehicleItemImageLoader. All of them post to one
 * main-looper Handler, so progress happens only while run() advances that looper. The server then
 * moves one vehicle inside the bounds and another out of them, and a second print shows the
 * result.
 */
package com.cyridor.reactnativepassenger;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;

import com.cyridor.devicetracker.datatypes.Bounds;
import com.cyridor.devicetracker.datatypes.MicroLatLng;
import com.cyridor.reactnativepassenger.liveview.core.LiveVehicleMarkers;
import com.cyridor.reactnativepassenger.liveview.core.LiveVehicleSource;
import com.cyridor.reactnativepassenger.liveview.core.VehicleItem;
import com.cyridor.reactnativepassenger.liveview.core.VehicleItemMap;
import com.cyridor.reactnativepassenger.liveview.core.map.MapMarkerFactory;
import com.cyridor.reactnativepassenger.liveview.core.non_obfuscate.VehicleItemImageLoader;
import com.cyridor.reactnativepassenger.maps.marker.SimpleMarkerManager;
import com.cyridor.stub.live.InMemoryMarkerMap;
import com.cyridor.stub.live.LiveServerStub;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Two companies' vehicles on the stand-in taxi server; the live source polls the bounds around
 * 48.1/11.1, the markers follow on an in-memory map; then one vehicle moves and one leaves the bounds.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveMapExample {

    @Test
    public void liveMap() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        LiveServerStub server = new LiveServerStub();
        server.putCompany(1, "Alpha Taxi");
        server.putCompany(2, "Beta Cabs");
        server.putDisplay("sedan", "standard", "shadow", "base", "detail");
        server.putDisplay("van", "large", "shadow", "base", "detail");
        // Vehicle 11 carries extra fields for its display and its company name; vehicles 12, 21
        // and 22 set only their display.
        server.putVehicle(1, 11, 48.10, 11.10, 90, "display_id", "sedan", "coname", "Alpha Gold");
        server.putVehicle(1, 12, 48.15, 11.05, 180, "display_id", "sedan");
        server.putVehicle(2, 21, 48.05, 11.15, 270, "display_id", "van");
        // At latitude 48.50, vehicle 22 lies outside 48.0..48.2, so only three of the four
        // vehicles fall inside the bounds.
        server.putVehicle(2, 22, 48.50, 11.10, 0, "display_id", "van");
        Bounds bounds = new Bounds(new MicroLatLng(11.0, 48.0), new MicroLatLng(11.2, 48.2));
        System.out.println("bounds lat 48.0..48.2, lon 11.0..11.2; server holds vehicles 11, 12 (company 1), 21, 22 (company 2)");

        Handler handler = new Handler(getMainLooper());
        LiveVehicleSource source = new LiveVehicleSource(context, server::url, () -> bounds, "example");
        // Items are resolved to their vehicle by client id and vehicle id through the source.
        VehicleItemMap items = new VehicleItemMap(vl -> source.findVehicle(vl.clientId, vl.vehicleId));
        InMemoryMarkerMap map = new InMemoryMarkerMap();
        LiveVehicleMarkers markers = new LiveVehicleMarkers(items, null, source, new SimpleMarkerManager(
                new MapMarkerFactory(map, new VehicleItemImageLoader(context, items, server.url()), handler), handler));
        markers.show();
        source.activate();
        // Sixteen seconds of looper clock for the first polls and icon loads.
        run(16);
        print("after the first updates", markers, items, map, source);

        server.putVehicle(1, 11, 48.12, 11.13, 45);
        // Latitude 48.30 is past 48.2, so vehicle 12 leaves the bounds and is expected to drop off
        // the map.
        server.putVehicle(1, 12, 48.30, 11.05, 0);
        System.out.println("server: vehicle 11 moves to 48.12/11.13 heading 45, vehicle 12 leaves the bounds");
        run(12);
        print("after the move", markers, items, map, source);

        // Teardown runs in the same order as startup, markers first, and only then is the server
        // stopped.
        markers.hide();
        source.deactivate();
        server.stop();
    }

    /** Runs the main looper for the given seconds of its clock (about a quarter of that in real time). */
    static void run(int seconds) throws InterruptedException {
        // Each step advances the looper 100 ms and sleeps 25 ms of real time; run(16) makes 160
        // steps, 16 s of looper time in about 4 s. The sleep gives work off the main thread time
        // to post its results.
        for (int i = 0; i < seconds * 10; i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(25);
        }
    }

    static void print(String when, LiveVehicleMarkers markers, VehicleItemMap items, InMemoryMarkerMap map, LiveVehicleSource source) {
        System.out.println("-- " + when + ": " + map.markers().size() + " markers");
        for (VehicleItem item : items.getItems()) {
            // A marker belongs to an item when the marker's id equals the item's title.
            String title = markers.getTitle(item.getId());
            for (InMemoryMarkerMap.Marker m : map.markers()) {
                if (m.id.equals(title)) {
                    // The icon prints as "no" until its image has loaded.
                    System.out.printf("marker id %s title %s at %.5f/%.5f bearing %.0f icon %s, vehicle %d/%d \"%s\" (%s)%n",
                            item.getId(), title, m.lat, m.lon, m.bearing,
                            m.icon == null ? "no" : m.icon.getWidth() + "x" + m.icon.getHeight(),
                            item.vehicle.clientId, item.vehicle.vehicleId,
                            source.getPoller().getVehicleName(item.vehicle.clientId, item.vehicle.vehicleId), item.vehicle.callsign);
                }
            }
        }
        // Vehicle id 0 is used to ask for each company's own name; size() counts the vehicle
        // details the poller holds.
        System.out.println("company names: 1 \"" + source.getPoller().getVehicleName(1, 0) + "\", 2 \""
                + source.getPoller().getVehicleName(2, 0) + "\"; vehicle details known: " + source.getPoller().size());
    }
}
