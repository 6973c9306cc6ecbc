/*
 * Tests Geocoder's queue of lookups and its fallback through a static list of provider classes,
 * using MapsApiStub or a local HttpServer for the web replies. Each setUp points both providers'
 * base URLs at the stub and resets the static providerIndex, which the tests read to see which
 * provider is current. tearDown restores the saved provider classes. Results reach the shared
 * callback as token:address strings through the main looper, so await must idle it.
 */
package com.cyridor.geo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.location.Address;

import com.cyridor.devicetracker.datatypes.GeoPoint;
import com.cyridor.stub.maps.MapsApiStub;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class GeocoderTest {
    /**
     * Port 1 on loopback refuses connections, which gives the provider an I/O error.
     */
    static final String DEAD = "http://127.0.0.1:1";
    MapsApiStub stub;
    /**
     * Saved before any test replaces the static list, and put back in tearDown.
     */
    Class<?>[] providers = Geocoder.providerClasses;
    final List<String> delivered = new ArrayList<>();

    final Geocoder.GeocodeCallback callback = new Geocoder.GeocodeCallback() {
        public void onAddress(Address address, GeoPoint point, Object token) {
            delivered.add(token + ":" + GeoUtils.joinAddress(address, "/"));
        }

        public void onAddresses(List<Address> addresses, String request, Object token) {
            delivered.add(token + ":" + (addresses.isEmpty() ? "none" : GeoUtils.joinAddress(addresses.get(0), "/")));
        }
    };

    @Before
    public void setUp() throws Exception {
        stub = MapsApiStub.start();
        System.setProperty(PrimaryGeocodeProvider.BASE_URL_PROPERTY, stub.url());
        System.setProperty(SecondaryGeocodeProvider.BASE_URL_PROPERTY, stub.url());
        Geocoder.providerIndex = 0;
    }

    @After
    public void tearDown() {
        stub.stop();
        Geocoder.setProviderClasses(providers);
    }

    /**
     * Each round idles the Robolectric main looper for 20 ms and sleeps 20 ms, for up to 500
     * rounds, then fails if the condition still does not hold.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); ++i) {
            org.robolectric.shadows.ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    @Test
    public void lookupsRunInTurnAndDeliverOnCallersLooper() throws Exception {
        Geocoder geocoder = new Geocoder(RuntimeEnvironment.getApplication());
        assertTrue(geocoder.geocode("Marienplatz", callback, 1));
        // Both stations match; the bounds around the Ostbahnhof put it first.
        assertTrue(geocoder.geocodeBounds("bahnhof", new GeoPoint(11.59, 48.12), new GeoPoint(11.62, 48.14), callback, 2));
        assertTrue(geocoder.reverseGeocode(new GeoPoint(11.5776, 48.1425), callback, 3));
        assertTrue(geocoder.geocode("Atlantis", callback, 4));
        // Results are posted to the main looper, so none are seen until await idles it, even after
        // 300 ms.
        Thread.sleep(300);
        assertTrue(delivered.isEmpty());
        await(() -> delivered.size() == 4);
        // Answers come in the order the lookups were queued.
        assertEquals(List.of("1:Marienplatz 1, 80331 München, Germany", "2:Friedenstraße 10, 81671 München, Germany",
                "3:Odeonsplatz, 80539 München, Germany", "4:none"), delivered);
        // ZERO_RESULTS is an answer, not a failure.
        assertEquals(0, Geocoder.providerIndex);
    }

    @Test
    public void failingProvidersHandOnToTheNext() throws Exception {
        System.setProperty(PrimaryGeocodeProvider.BASE_URL_PROPERTY, DEAD);                // I/O error
        // The stub rejects the /v9 path with a NOT_FOUND status, so both web providers fail, and
        // the fallback answers with the coordinates formatted as text.
        System.setProperty(SecondaryGeocodeProvider.BASE_URL_PROPERTY, stub.url() + "/v9"); // status NOT_FOUND
        Geocoder.setProviderClasses(new Class<?>[] {PrimaryGeocodeProvider.class, SecondaryGeocodeProvider.class, FallbackGeocodeProvider.class});
        new Geocoder(RuntimeEnvironment.getApplication()).reverseGeocode(new GeoPoint(11.58, 48.16), callback, 1);
        await(() -> delivered.size() == 1);
        assertEquals("1:48.16000, 11.58000", delivered.get(0));
        // The index stays on the provider that answered.
        assertEquals(2, Geocoder.providerIndex);
    }

    @Test
    public void aProviderThatThrowsHandsOnToTheNext() throws Exception {
        // A reply with no content has no entity to read, and reading it throws.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Length -1 sends the 204 with no body, so the primary's read throws; the secondary,
            // still on the stub, answers, and index 1 records it.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        System.setProperty(PrimaryGeocodeProvider.BASE_URL_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort());
        try {
            new Geocoder(RuntimeEnvironment.getApplication()).geocode("Marienplatz", callback, 1);
            await(() -> delivered.size() == 1);
        } finally {
            server.stop(0);
        }
        assertEquals("1:Marienplatz 1, 80331 München, Germany", delivered.get(0));
        assertEquals(1, Geocoder.providerIndex);
    }

    @Test
    public void requestsAskInTheLanguageOfTheDefaultLocale() throws Exception {
        List<String> languages = new ArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Strips everything through the last language=, so only a parameter placed last comes
            // out clean.
            languages.add(exchange.getRequestURI().getQuery().replaceAll(".*language=", ""));
            byte[] body = "{\"status\":\"ZERO_RESULTS\"}".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.setProperty(PrimaryGeocodeProvider.BASE_URL_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort());
        Locale locale = Locale.getDefault();
        // The country part MX is dropped, and only the language code es is sent for all four
        // request kinds.
        Locale.setDefault(new Locale("es", "MX"));
        try {
            PrimaryGeocodeProvider maps = new PrimaryGeocodeProvider();
            maps.findByLatLng(19.43, -99.13, 1);
            maps.findByAddress("Zocalo", 1);
            maps.findInBounds("Zocalo", 1, 19.4, -99.2, 19.5, -99.1);
            maps.findByPlaceId("p1", 1);
        } finally {
            Locale.setDefault(locale);
            server.stop(0);
        }
        assertEquals(List.of("es", "es", "es", "es"), languages);
    }

    @Test
    public void invalidPointsAreNotLookedUpAndAFullQueueRefuses() throws Exception {
        System.setProperty(PrimaryGeocodeProvider.BASE_URL_PROPERTY, DEAD);
        Geocoder geocoder = new Geocoder(RuntimeEnvironment.getApplication());
        for (int i = 0; i < 10; ++i)
            assertTrue(geocoder.reverseGeocode(i % 2 == 0 ? null : new GeoPoint(0, 89.5), callback, i));
        // Ten pending lookups fill the queue, so the eleventh is refused before any has been
        // delivered.
        assertFalse(geocoder.reverseGeocode(new GeoPoint(11.5, 48.1), callback, 10));
        await(() -> delivered.size() == 10);
        // The last invalid point is delivered as 9:null rather than looked up.
        assertEquals("9:null", delivered.get(9));
        // A lookup on the dead primary would have switched provider.
        assertEquals(0, Geocoder.providerIndex);
    }
}
