// Stand-in for the taxi server's live endpoint (/TaxiServer/live: get_vehiclelocations and
// get_vehicleinfos) and its brand API (/brand-api/v1/vehicle/display-info/...): a plain HTTP server
// on 127.0.0.1 that keeps the companies, vehicles and vehicle displays it is given and answers from
// them. Locations are filtered by the requested bounds and sent relative to the bounds' lower corner;
// a request with inverted bounds or for an unknown company is answered with a failed status. Display
// layers are small plain PNGs it draws.
package com.cyridor.stub.live;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.codehaus.jackson.map.ObjectMapper;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

public final class LiveServerStub {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final String BRAND = "/brand-api/v1/vehicle/display-info/";
    private static final int FAILED = 8;

    private final HttpServer server;
    private final Map<Integer, String> companies = new HashMap<>();
    /** Vehicles by "cid/vid", each as {cid, vid, callsign, tags, lat, lon, bearing}. */
    private final Map<String, Map<String, Object>> vehicles = new LinkedHashMap<>();
    /** Display id to its size and the layers (shadow, base, detail) the server holds. */
    private final Map<String, Object[]> displays = new HashMap<>();
    private final Map<String, Integer> requests = new ConcurrentHashMap<>();

    public LiveServerStub() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/TaxiServer/live", this::live);
        server.createContext(BRAND, this::brand);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** How many requests of a command (get_...) or brand kind (display-info, resource) came in. */
    public int requests(String kind) {
        return requests.getOrDefault(kind, 0);
    }

    public synchronized void putCompany(int cid, String name) {
        companies.put(cid, name);
    }

    /** Adds or moves a vehicle; tags as key, value pairs (e.g. "display_id", "d1", "coname", "X"). */
    public synchronized void putVehicle(int cid, int vid, double lat, double lon, int bearing, String... tags) {
        Map<String, Object> v = vehicles.computeIfAbsent(cid + "/" + vid, k -> new LinkedHashMap<>());
        Map<String, Object> t = new LinkedHashMap<>();
        for (int i = 0; i + 1 < tags.length; i += 2) {
            t.put(tags[i], tags[i + 1]);
        }
        v.put("cid", cid);
        v.put("vid", vid);
        v.put("callsign", "V" + vid);
        if (tags.length > 0 || !v.containsKey("tags")) {
            v.put("tags", t);
        }
        v.put("lat", lat);
        v.put("lon", lon);
        v.put("bearing", bearing);
    }

    /** A display of a size (small, standard, large) holding the named layers of shadow, base, detail. */
    public synchronized void putDisplay(String displayId, String size, String... layers) {
        displays.put(displayId, new Object[]{size, Arrays.asList(layers)});
    }

    private void count(String kind) {
        requests.merge(kind, 1, Integer::sum);
    }

    private void live(HttpExchange x) throws IOException {
        Map<String, String> q = new HashMap<>();
        for (String p : x.getRequestURI().getRawQuery().split("&")) {
            int i = p.indexOf('=');
            q.put(p.substring(0, i), URLDecoder.decode(p.substring(i + 1), "UTF-8"));
        }
        String command = q.get("get");
        count(command);
        Map<?, ?> data = MAPPER.readValue(q.get("data"), Map.class);
        Map<String, Object> result;
        synchronized (this) {
            result = "get_vehiclelocations".equals(command) ? locations(data)
                    : "get_vehicleinfos".equals(command) ? infos(data) : null;
        }
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("status", result == null ? FAILED : 0);
        if (result != null) {
            reply.put("result", result);
        }
        send(x, 200, MAPPER.writeValueAsBytes(reply), "application/json");
    }

    private Map<String, Object> locations(Map<?, ?> data) {
        List<?> bounds = (List<?>) data.get("bounds");
        List<?> lower = (List<?>) bounds.get(0), upper = (List<?>) bounds.get(1);
        int lon0 = ((Number) lower.get(0)).intValue(), lat0 = ((Number) lower.get(1)).intValue();
        int lon1 = ((Number) upper.get(0)).intValue(), lat1 = ((Number) upper.get(1)).intValue();
        if (lon0 > lon1 || lat0 > lat1) {
            return null;
        }
        List<Object> vlocs = new ArrayList<>();
        for (Map<String, Object> v : vehicles.values()) {
            int lon = (int) Math.round((Double) v.get("lon") * 1e6), lat = (int) Math.round((Double) v.get("lat") * 1e6);
            if (lon >= lon0 && lon <= lon1 && lat >= lat0 && lat <= lat1) {
                vlocs.add(Arrays.asList(v.get("cid"), v.get("vid"), lon - lon0, lat - lat0, v.get("bearing")));
            }
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("ref", Arrays.asList(lon0, lat0));
        result.put("vlocs", vlocs);
        return result;
    }

    private Map<String, Object> infos(Map<?, ?> data) {
        List<Object> co = new ArrayList<>();
        for (Object o : (List<?>) data.get("co")) {
            Map<?, ?> c = (Map<?, ?>) o;
            int cid = ((Number) c.get("cid")).intValue();
            if (!companies.containsKey(cid)) {
                return null;
            }
            List<Object> vs = new ArrayList<>();
            for (Object vid : (List<?>) c.get("vids")) {
                Map<String, Object> v = vehicles.get(cid + "/" + vid);
                if (v != null) {
                    Map<String, Object> info = new LinkedHashMap<>(v);
                    info.keySet().removeAll(Arrays.asList("lat", "lon", "bearing"));
                    vs.add(info);
                }
            }
            Map<String, Object> company = new LinkedHashMap<>();
            company.put("cid", cid);
            company.put("name", companies.get(cid));
            company.put("vs", vs);
            co.add(company);
        }
        return Map.of("co", co);
    }

    private void brand(HttpExchange x) throws IOException {
        // <display id> or <display id>/resource/<layer>
        String[] path = x.getRequestURI().getPath().substring(BRAND.length()).split("/");
        count(path.length == 1 ? "display-info" : "resource");
        Object[] display;
        synchronized (this) {
            display = displays.get(path[0]);
        }
        if (display == null || (path.length == 3 && !((List<?>) display[1]).contains(path[2]))) {
            send(x, 404, new byte[0], "text/plain");
        } else if (path.length == 3) {
            BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
            int rgb = new Color(path[2].hashCode() & 0xFFFFFF).getRGB();
            for (int i = 0; i < 64 * 64; i++) {
                image.setRGB(i % 64, i / 64, rgb);
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            send(x, 200, png.toByteArray(), "image/png");
        } else {
            Map<String, Object> images = new LinkedHashMap<>();
            for (String layer : new String[]{"shadow", "base", "detail"}) {
                images.put(layer, layer);
            }
            Map<String, Object> info = new LinkedHashMap<>();
            info.put("id", path[0]);
            info.put("views", Map.of("top", Map.of("size", display[0], "images", images)));
            send(x, 200, MAPPER.writeValueAsBytes(Map.of("display_info", info)), "application/json");
        }
    }

    private static void send(HttpExchange x, int code, byte[] body, String type) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        x.getResponseBody().write(body);
        x.close();
    }
}
