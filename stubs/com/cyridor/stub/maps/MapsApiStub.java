// Stand-in for the Maps web services (https://maps.googleapis.com, https://maps.google.com): a plain
// HTTP server on 127.0.0.1 answering the geocode API (by name from a small gazetteer it holds,
// places inside the given bounds first; by point with the nearest places) and the directions API
// (a route between two points drawn along a meridian and then a parallel, timed at city speed).
package com.cyridor.stub.maps;

import com.cyridor.devicetracker.datatypes.GeoPoint;
import com.cyridor.geo.GeoMath;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import encoding.PolylineEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class MapsApiStub {
    /** Reverse lookups find places up to this far from the point, in metres. */
    static final double REVERSE_RADIUS = 5000;
    /** Route points lie at most this far apart, in metres. */
    static final double STEP = 250;
    /** City driving speed, metres per second. */
    static final double SPEED = 30 / 3.6;

    /** Name, formatted address, latitude, longitude. */
    static final Object[][] PLACES = {
        {"Marienplatz", "Marienplatz 1, 80331 München, Germany", 48.13743, 11.57549},
        {"Hauptbahnhof", "Bayerstraße 10A, 80335 München, Germany", 48.14029, 11.55998},
        {"Ostbahnhof", "Friedenstraße 10, 81671 München, Germany", 48.12745, 11.60490},
        {"Odeonsplatz", "Odeonsplatz, 80539 München, Germany", 48.14265, 11.57745},
        {"Sendlinger Tor", "Sendlinger-Tor-Platz, 80336 München, Germany", 48.13412, 11.56700},
        {"Olympiapark", "Spiridon-Louis-Ring 21, 80809 München, Germany", 48.17388, 11.54663},
        {"Flughafen", "Nordallee 25, 85356 München-Flughafen, Germany", 48.35378, 11.78609},
    };

    private final HttpServer server;

    private MapsApiStub() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts a stand-in on a free port. */
    public static MapsApiStub start() throws IOException {
        return new MapsApiStub();
    }

    /** The base URL to point the geocode providers and the router at. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0)
                    params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String path = exchange.getRequestURI().getPath();
        int code = 200;
        JSONObject answer;
        try {
            if (path.equals("/maps/api/geocode/json")) {
                answer = geocode(params);
            } else if (path.equals("/maps/api/directions/json")) {
                answer = directions(params);
            } else {
                code = 404;
                answer = status("NOT_FOUND");
            }
        } catch (JSONException | IllegalArgumentException e) {
            answer = status("INVALID_REQUEST");
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static JSONObject status(String status) {
        try {
            return new JSONObject().put("status", status);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** "lat,lng" as a point; IllegalArgumentException when it is not one. */
    private static GeoPoint point(String value) {
        String[] parts = value == null ? new String[0] : value.split(",");
        if (parts.length != 2)
            throw new IllegalArgumentException(value);
        GeoPoint p = new GeoPoint(Double.parseDouble(parts[1].trim()), Double.parseDouble(parts[0].trim()));
        if (Math.abs(p.lat) > 90 || Math.abs(p.lon) > 180)
            throw new IllegalArgumentException(value);
        return p;
    }

    private static GeoPoint position(Object[] place) {
        return new GeoPoint((Double) place[3], (Double) place[2]);
    }

    private JSONObject geocode(Map<String, String> params) throws JSONException {
        List<Object[]> found = new ArrayList<>();
        if (params.containsKey("latlng")) {
            GeoPoint p = point(params.get("latlng"));
            for (Object[] place : PLACES) {
                if (GeoMath.haversineDistance(p, position(place)) <= REVERSE_RADIUS)
                    found.add(place);
            }
            found.sort((a, b) -> Double.compare(GeoMath.haversineDistance(p, position(a)), GeoMath.haversineDistance(p, position(b))));
        } else if (params.get("address") != null && !params.get("address").trim().isEmpty()) {
            String[] words = params.get("address").toLowerCase(Locale.ROOT).split("[\\s,]+");
            for (Object[] place : PLACES) {
                String text = (place[0] + " " + place[1]).toLowerCase(Locale.ROOT);
                boolean all = true;
                for (String w : words)
                    all &= text.contains(w);
                if (all)
                    found.add(place);
            }
            if (params.containsKey("bounds")) {
                String[] corners = params.get("bounds").split("\\|");
                if (corners.length != 2)
                    throw new IllegalArgumentException(params.get("bounds"));
                GeoPoint sw = point(corners[0]), ne = point(corners[1]);
                found.sort((a, b) -> Boolean.compare(!inside(position(a), sw, ne), !inside(position(b), sw, ne)));
            }
        } else {
            throw new IllegalArgumentException("no address or latlng");
        }
        JSONArray results = new JSONArray();
        for (Object[] place : found) {
            results.put(new JSONObject()
                    .put("formatted_address", place[1])
                    .put("geometry", new JSONObject().put("location", location(position(place)))));
        }
        return status(found.isEmpty() ? "ZERO_RESULTS" : "OK").put("results", results);
    }

    private static boolean inside(GeoPoint p, GeoPoint sw, GeoPoint ne) {
        return p.lat >= sw.lat && p.lat <= ne.lat && p.lon >= sw.lon && p.lon <= ne.lon;
    }

    private static JSONObject location(GeoPoint p) throws JSONException {
        return new JSONObject().put("lat", p.lat).put("lng", p.lon);
    }

    private JSONObject directions(Map<String, String> params) throws JSONException {
        GeoPoint from = point(params.get("origin")), to = point(params.get("destination"));
        GeoPoint corner = new GeoPoint(from.lon, to.lat);
        List<GeoPoint> points = new ArrayList<>();
        points.add(from);
        double distance = addLeg(from, corner, points) + addLeg(corner, to, points);
        StringBuffer polyline = new StringBuffer();
        int lat = 0, lon = 0;
        for (GeoPoint p : points) {
            int plat = (int) Math.round(p.lat * 1e5), plon = (int) Math.round(p.lon * 1e5);
            PolylineEncoder.encodeSigned(plat - lat, polyline);
            PolylineEncoder.encodeSigned(plon - lon, polyline);
            lat = plat;
            lon = plon;
        }
        JSONObject leg = new JSONObject()
                .put("distance", new JSONObject().put("value", Math.round(distance)))
                .put("duration", new JSONObject().put("value", Math.round(distance / SPEED)))
                .put("start_location", location(from))
                .put("end_location", location(to));
        JSONObject route = new JSONObject()
                .put("legs", new JSONArray().put(leg))
                .put("overview_polyline", new JSONObject().put("points", polyline.toString()));
        return status("OK").put("routes", new JSONArray().put(route));
    }

    /** Adds the points after a up to b, at most STEP apart; returns the leg's length. */
    private static double addLeg(GeoPoint a, GeoPoint b, List<GeoPoint> points) {
        double length = GeoMath.haversineDistance(a, b);
        int steps = (int) Math.ceil(length / STEP);
        for (int i = 1; i <= steps; ++i) {
            points.add(new GeoPoint(a.lon + (b.lon - a.lon) * i / steps, a.lat + (b.lat - a.lat) * i / steps));
        }
        return length;
    }
}
