/*
 * Exercises the live vehicle map end to end against LiveServerStub and InMemoryMarkerMap under
 * Robolectric. It covers location polling by LiveVehicleSource, batched lookups by
 * VehicleInfoLoader, StaticVehicleSource, marker placement through LiveVehicleMarkers and the two
 * marker managers, and icon loading. Server replies come from other threads, while timers and
 * callbacks run on the main looper. The tests therefore advance that looper by hand with waitFor
 * and step rather than relying on real time. Each test starts from the fixture built in start, and
 * the server is stopped after each.
 */
package com.cyridor.reactnativepassenger;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;

import com.cyridor.devicetracker.datatypes.Bounds;
import com.cyridor.devicetracker.datatypes.MicroLatLng;
import com.cyridor.devicetracker.datatypes.VehicleInfo;
import com.cyridor.devicetracker.datatypes.VehicleLocation;
import com.cyridor.reactnativepassenger.liveview.core.LiveVehicleMarkers;
import com.cyridor.reactnativepassenger.liveview.core.LiveVehicleSource;
import com.cyridor.reactnativepassenger.liveview.core.LiveViewSource;
import com.cyridor.reactnativepassenger.liveview.core.StaticVehicleSource;
import com.cyridor.reactnativepassenger.liveview.core.VehicleInfoLoader;
import com.cyridor.reactnativepassenger.liveview.core.VehicleItem;
import com.cyridor.reactnativepassenger.liveview.core.VehicleItemMap;
import com.cyridor.reactnativepassenger.liveview.core.VehicleStore;
import com.cyridor.reactnativepassenger.liveview.core.map.MapMarkerFactory;
import com.cyridor.reactnativepassenger.liveview.core.non_obfuscate.VehicleItemImageLoader;
import com.cyridor.reactnativepassenger.maps.marker.InterpolatingMarkerManager;
import com.cyridor.reactnativepassenger.maps.marker.SimpleMarkerManager;
import com.cyridor.stub.live.InMemoryMarkerMap;
import com.cyridor.stub.live.LiveServerStub;
import com.cyridor.web.HttpErrorListener;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The live map's jobs against LiveServerStub (taxi server and brand API) and an in-memory map. */
@RunWith(RobolectricTestRunner.class)
public class LiveMapTest {
    /**
     * Corners are given longitude first, as loc shows for MicroLatLng, so the box spans longitude
     * 11.0 to 11.2 and latitude 48.0 to 48.2.
     */
    static final Bounds BOUNDS = new Bounds(new MicroLatLng(11.0, 48.0), new MicroLatLng(11.2, 48.2));
    final Context context = RuntimeEnvironment.getApplication();
    /**
     * Posts to the main looper, the one that step and waitFor advance, so marker work queued here
     * runs only while they idle it.
     */
    final Handler handler = new Handler(getMainLooper());
    LiveServerStub server;

    @Before
    public void start() throws Exception {
        // A fresh server per test keeps request counters and stored vehicles from carrying over
        // between tests.
        server = new LiveServerStub();
        server.putCompany(1, "Alpha Taxi");
        server.putCompany(2, "Beta Cabs");
        // The arguments read company, vehicle, latitude, longitude and bearing, then tag key/value
        // pairs, as the asserts in the first test confirm. Vehicle 11 carries a coname tag, which
        // the name lookups below rely on.
        server.putVehicle(1, 11, 48.1, 11.1, 90, "display_id", "d1", "coname", "Alpha Gold");
        server.putVehicle(1, 12, 48.15, 11.05, 180, "display_id", "d1");
        // Vehicle 21 sits at latitude 48.5, outside BOUNDS, so a source polling BOUNDS sees only
        // vehicles 11 and 12.
        server.putVehicle(2, 21, 48.5, 11.1, 0);
        // The d1 display that vehicles 11 and 12 point to through display_id; the markers test
        // expects its icon to be 10 pixels wide.
        server.putDisplay("d1", "standard", "shadow", "base", "detail");
    }

    @After
    public void stop() {
        server.stop();
    }

    /** Runs the main looper (its clock 4x real time) until the condition holds, at most ~8 s. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before each step, so one that already holds costs no looper
        // time. The assert after the loop fails the test once the 300 steps run out.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++)
            step();
        assertTrue(condition.getAsBoolean());
    }

    static void step() throws InterruptedException {
        // idleFor runs every task due within the next 100 ms of the looper's fake clock. The 25 ms
        // real sleep gives server threads time to answer, which is where the 4 to 1 ratio comes
        // from.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        Thread.sleep(25);
    }

    /**
     * Linear search by vehicle id alone; it returns the first match, or null when the id is not
     * listed.
     */
    static VehicleLocation find(List<VehicleLocation> list, int vid) {
        for (VehicleLocation v : list)
            if (v.vehicleId == vid)
                return v;
        return null;
    }

    static VehicleLocation loc(int cid, int vid, double lat, double lon, int bearing) throws Exception {
        // The array is read as company, vehicle, two zero fields and bearing, and the position is
        // passed separately. MicroLatLng takes longitude first, so loc(1, 11, 48.1, 11.1, 0) gives
        // longitude 11.1 and latitude 48.1.
        return new VehicleLocation(new JSONArray(List.of(cid, vid, 0, 0, bearing)), new MicroLatLng(lon, lat));
    }

    static VehicleInfo info(int cid, int vid, String displayId) throws Exception {
        VehicleInfo v = new VehicleInfo();
        v.clientId = cid;
        v.vehicleId = vid;
        // display_id is the tag iconFailsForMissingLayerOrBody varies to point vehicles at
        // different displays.
        v.tags.put("display_id", displayId);
        return v;
    }

    @Test
    public void liveSourcePollsLocationsInBoundsUntilDeactivated() throws Exception {
        // Bounds come from a supplier, so the source can ask for them again;
        // errorReplyReleasesTheThrottle depends on a second call returning something else.
        LiveVehicleSource source = new LiveVehicleSource(context, server::url, () -> BOUNDS, "test");
        source.activate();
        waitFor(() -> source.getVehicles().size() == 2);
        VehicleLocation v = find(source.getVehicles(), 11);
        // Positions are kept in micro-degrees: 11.1 becomes 11_100_000.
        assertEquals(11_100_000, v.position.lon);
        assertEquals(48_100_000, v.position.lat);
        assertEquals(90, v.bearing);
        server.putVehicle(1, 11, 48.11, 11.1, 45);
        // Polling continues after the first reply, so the new latitude 48.11 shows up as
        // 48_110_000 with no further call from the test.
        waitFor(() -> find(source.getVehicles(), 11).position.lat == 48_110_000);
        source.deactivate();
        // The count is taken after deactivate, so a request already in flight is not held against
        // the source. The 30 steps then give three seconds of looper time in which no further poll
        // may go out.
        int sent = server.requests("get_vehiclelocations");
        for (int i = 0; i < 30; i++)
            step();
        assertEquals(sent, server.requests("get_vehiclelocations"));
    }

    @Test
    public void errorReplyReleasesTheThrottle() throws Exception {
        int[] calls = {0};
        Bounds inverted = new Bounds(BOUNDS.upper, BOUNDS.lower);
        // calls[0]++ == 0 holds only on the first call, so the first request gets the swapped
        // corners and every later one uses BOUNDS. Reaching two vehicles shows the failed reply
        // did not leave the source stuck.
        LiveVehicleSource source = new LiveVehicleSource(context, server::url, () -> calls[0]++ == 0 ? inverted : BOUNDS, "test");
        source.activate();
        waitFor(() -> source.getVehicles().size() == 2);
        source.deactivate();
    }

    @Test
    public void infoLoaderBatchesMissesAndNamesVehicles() throws Exception {
        VehicleInfoLoader loader = new VehicleInfoLoader(server::url, new HttpErrorListener() {});
        int[] updates = {0};
        loader.addListener((company, vehicle) -> updates[0]++);
        // Each miss returns null at once and leaves its key for a later lookup.
        assertNull(loader.getVehicle(1, 11));
        assertNull(loader.getVehicle(1, 12));
        assertNull(loader.getVehicle(2, 21));
        // 400 ms of looper time pass without a request, so misses are held back longer than that
        // to form a batch.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(0, server.requests("get_vehicleinfos"));
        waitFor(() -> updates[0] == 1);
        // One request answered all three misses, including vehicle 21 of the second company.
        assertEquals(1, server.requests("get_vehicleinfos"));
        assertEquals("V12", loader.getVehicle(1, 12).callsign);
        // A vehicle's name comes from its coname tag when present (vehicle 11). Otherwise it falls
        // back to the company name, as for vehicle 12 and the unknown vehicle 0 of company 2.
        assertEquals("Alpha Gold", loader.getVehicleName(1, 11));
        assertEquals("Alpha Taxi", loader.getVehicleName(1, 12));
        assertEquals("Beta Cabs", loader.getVehicleName(2, 0));
        // resolveName prefers coname, then the given default over the company. Vehicle 12
        // therefore gets "Car" rather than its company's name. With no vehicle, an empty default
        // and no company, the result is null.
        assertEquals("Alpha Gold", VehicleStore.resolveName(loader.getVehicle(1, 11), "Car", loader.getCompany(1)));
        assertEquals("Car", VehicleStore.resolveName(loader.getVehicle(1, 12), "Car", loader.getCompany(1)));
        assertNull(VehicleStore.resolveName(null, "", null));

        server.putCompany(1, "Renamed");
        server.putVehicle(1, 13, 48.1, 11.1, 0);
        assertNull(loader.getVehicle(1, 13));
        waitFor(() -> updates[0] == 2);
        // Vehicle 13 needs a second batch, yet its name still uses the company name from the first
        // reply, so the company as first loaded is kept.
        assertEquals("Alpha Taxi", loader.getVehicleName(1, 13));
    }

    @Test
    public void infoErrorClearsPendingKeys() throws Exception {
        int[] errors = {0};
        VehicleInfoLoader loader = new VehicleInfoLoader(server::url, new HttpErrorListener() {
            public void onResponseStatus(int code) {
                errors[0]++;
            }
        });
        // Company 9 is unknown to the server, so this lookup fails and the listener hears one
        // response status.
        assertNull(loader.getVehicle(9, 1));
        waitFor(() -> errors[0] == 1);
        // Asking again still misses and sends a second request, so the failed key did not stay
        // pending.
        assertNull(loader.getVehicle(9, 1));
        waitFor(() -> server.requests("get_vehicleinfos") == 2);
    }

    @Test
    public void staticSourceReplacesListAndNotifies() throws Exception {
        StaticVehicleSource source = new StaticVehicleSource(context, server::url);
        List<LiveViewSource.EventType> events = new ArrayList<>();
        // Collects every event the source emits; each setVehicles call below adds one, the null
        // call included, for three in all.
        source.getEvents().observe().subscribe(events::add);
        source.setVehicles(List.of(loc(1, 11, 48.1, 11.1, 0), loc(1, 12, 48.1, 11.1, 0)));
        // The second call replaces the list instead of merging, leaving only vehicle 13.
        source.setVehicles(List.of(loc(1, 13, 48.1, 11.1, 0)));
        assertEquals(1, source.getVehicles().size());
        assertEquals(13, source.getVehicles().get(0).vehicleId);
        // null empties the list rather than keeping the previous one.
        source.setVehicles(null);
        assertTrue(source.getVehicles().isEmpty());
        assertEquals(3, events.size());
    }

    @Test
    public void markersFollowLiveVehiclesWithIcons() throws Exception {
        LiveVehicleSource source = new LiveVehicleSource(context, server::url, () -> BOUNDS, "test");
        // Each item is resolved through the live source's lookup by company and vehicle id.
        VehicleItemMap items = new VehicleItemMap(vl -> source.findVehicle(vl.clientId, vl.vehicleId));
        InMemoryMarkerMap map = new InMemoryMarkerMap();
        VehicleItemImageLoader icons = new VehicleItemImageLoader(context, items, server.url());
        LiveVehicleMarkers markers = new LiveVehicleMarkers(items, null, source,
                new SimpleMarkerManager(new MapMarkerFactory(map, icons, handler), handler));
        markers.show();
        source.activate();
        // Waits for the icons as well as the markers, since a marker can be placed before its icon
        // is set.
        waitFor(() -> map.markers().size() == 2 && map.markers().stream().allMatch(m -> m.visible && m.icon != null));
        // Marker ids are the title LiveVehicleMarkers gives the packed company and vehicle id,
        // passed here as a decimal string.
        String title = markers.getTitle(Long.toString(VehicleInfo.packId(1, 11)));
        InMemoryMarkerMap.Marker m = map.markers().stream().filter(x -> x.id.equals(title)).findFirst().get();
        assertEquals(48.1, m.lat, 1e-6);
        assertEquals(11.1, m.lon, 1e-6);
        assertEquals(90, m.bearing, 0);
        assertEquals(10, m.icon.getWidth());

        server.putVehicle(1, 11, 48.11, 11.12, 45);
        // m is the object captured before the move, so the marker is updated in place rather than
        // replaced.
        waitFor(() -> Math.abs(m.lat - 48.11) < 1e-6 && Math.abs(m.lon - 11.12) < 1e-6 && m.bearing == 45);
        server.putVehicle(1, 12, 49.0, 11.0, 0);
        // Latitude 49.0 takes vehicle 12 out of BOUNDS; its marker goes, and the one left is still
        // m.
        waitFor(() -> map.markers().size() == 1 && map.markers().get(0) == m);
        markers.hide();
        source.deactivate();
    }

    @Test
    public void interpolatingManagerAnimatesAlongTheTravel() throws Exception {
        InMemoryMarkerMap map = new InMemoryMarkerMap();
        // The icon lookup returns null for every id, so only position and bearing are under test.
        InterpolatingMarkerManager manager = new InterpolatingMarkerManager(new MapMarkerFactory(map, id -> null, handler), 20, handler);
        VehicleItem item = new VehicleItem();
        item.vehicle = info(1, 11, "d1");
        // Longitude first: this is longitude 11.1, latitude 48.1.
        item.location = new MicroLatLng(11.1, 48.1);
        item.bearing = 90;
        manager.start();
        manager.update(List.of(item));
        waitFor(() -> !map.markers().isEmpty() && map.markers().get(0).bearing == 90);
        // One second of looper time passes before the move.
        for (int i = 0; i < 10; i++)
            step();
        item.location = new MicroLatLng(11.102, 48.1); // 150 m east
        manager.update(List.of(item));
        List<Double> lons = new ArrayList<>();
        for (int i = 0; i < 40; i++) {
            step();
            InMemoryMarkerMap.Marker m = map.markers().get(0);
            lons.add(m.lon);
            // Travel due east keeps the bearing within 1.5 degrees of 90 throughout.
            assertEquals(90, m.bearing, 1.5);
        }
        manager.stop();
        // Some sample must lie strictly between 10% and 90% of the 0.002 degree move, that is
        // between 11.1002 and 11.1018. A marker that jumps straight to the end never produces such
        // a value.
        assertTrue(lons.toString(), lons.stream().anyMatch(lon -> lon > 11.1002 && lon < 11.1018));
        // Longitudes may never go backwards while moving east.
        for (int i = 1; i < lons.size(); i++)
            assertTrue(lons.toString(), lons.get(i) >= lons.get(i - 1));
    }

    @Test
    public void iconFailsForMissingLayerOrBody() throws Exception {
        // d2 gets one name fewer than d1. Vehicle 1 below points at d2, and vehicle 2 at a display
        // id the server does not have.
        server.putDisplay("d2", "small", "shadow", "base");
        // info declares a checked exception, so the lambda wraps it in an unchecked one.
        VehicleItemMap items = new VehicleItemMap(vl -> {
            try {
                return info(vl.clientId, vl.vehicleId, vl.vehicleId == 1 ? "d2" : "unknown");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // Items exist only for company 5, so getBitmap has vehicles to resolve without a live
        // source.
        items.updateItems(List.of(loc(5, 1, 48.1, 11.1, 0), loc(5, 2, 48.1, 11.1, 0)));
        VehicleItemImageLoader icons = new VehicleItemImageLoader(context, items, server.url());
        String missingLayer = Long.toString(VehicleInfo.packId(5, 1)), noBody = Long.toString(VehicleInfo.packId(5, 2));
        assertNull(icons.getBitmap(missingLayer));
        assertNull(icons.getBitmap(noBody));
        // Waits until both display descriptions and at least three resources have been requested.
        waitFor(() -> server.requests("resource") >= 3 && server.requests("display-info") == 2);
        for (int i = 0; i < 10; i++)
            step();
        assertNull(icons.getBitmap(missingLayer));
        assertNull(icons.getBitmap(noBody));
        // The display count stays at 2 after the second getBitmap calls, so a failed icon is not
        // fetched again.
        assertEquals(2, server.requests("display-info"));
    }
}
