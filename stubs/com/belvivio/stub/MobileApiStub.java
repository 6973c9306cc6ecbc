// Stand-in for the payment SDK's mobile API (https://mobile.payments.example), a billing service:
// a plain HTTP server on 127.0.0.1 that keeps the devices, cards, tokens, transactions,
// preauthorizations, offers, clients and subscriptions it is sent and answers from them. A card
// number failing the Luhn check is refused.
package com.belvivio.stub;

import com.cyridor.stub.pay.ProcessorStub;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.codehaus.jackson.map.ObjectMapper;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class MobileApiStub {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final HttpServer server;
    /** Device id to the merchant key it is registered with. */
    private final Map<String, String> devices = new HashMap<>();
    /** Everything else by id; each record keeps the device it belongs to. */
    private final Map<String, Map<String, Object>> records = new LinkedHashMap<>();
    private int next;

    /** A refusal, answered with its HTTP status and error code. */
    private static final class Refusal extends Exception {
        final int status;
        final String code;

        Refusal(final int status, final String code, final String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    private MobileApiStub() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts a stand-in on a free port. */
    public static MobileApiStub start() throws IOException {
        return new MobileApiStub();
    }

    /** The base URL to point the SDK at. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(final HttpExchange exchange) throws IOException {
        final Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
        params.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        final String[] path = exchange.getRequestURI().getPath().substring(1).split("/");
        int status = 200;
        final Map<String, Object> answer = new LinkedHashMap<>();
        try {
            synchronized (this) {
                answer.put("data", answer(exchange.getRequestMethod(), path, params, exchange.getRequestHeaders().getFirst("X-Merchant-Key"),
                        exchange.getRequestHeaders().getFirst("X-Device-Id")));
            }
        } catch (Refusal r) {
            status = r.status;
            answer.put("error", r.code);
            answer.put("message", r.getMessage());
        }
        final byte[] body = MAPPER.writeValueAsBytes(answer);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private Object answer(final String method, final String[] path, final Map<String, String> params, final String key, final String device)
            throws Refusal {
        if (key == null || key.isEmpty()) {
            throw new Refusal(401, "unauthorized", "No merchant key");
        }
        final String route = method + " " + path[0] + (path.length > 1 ? "/{id}" : "") + (path.length > 2 ? "/" + path[2] : "");
        if (route.equals("POST devices")) {
            final String id = params.containsKey("id") ? params.get("id") : "dev_" + UUID.randomUUID().toString().replace("-", "");
            if (devices.containsKey(id) && !devices.get(id).equals(key)) {
                throw new Refusal(409, "device_taken", "Device " + id + " is registered with another merchant");
            }
            devices.put(id, key);
            return account(id);
        }
        if (route.equals("POST payments")) {
            return createPayment(params, device);
        }
        if (device == null || !key.equals(devices.get(device))) {
            throw new Refusal(403, "unknown_device", "Device not registered with this merchant key");
        }
        final String kind = path[0].substring(0, path[0].length() - 1);
        switch (route) {
            case "GET devices/{id}":
                if (!path[1].equals(device)) {
                    throw new Refusal(403, "unknown_device", "Another device's account");
                }
                return account(device);
            case "POST transactions":
                return store("transaction", device, charge(params, device, "closed"));
            case "POST preauthorizations":
                return store("preauthorization", device, charge(params, device, "open"));
            case "DELETE preauthorizations/{id}":
                return change(find(path[1], device, "preauthorization"), "canceled");
            case "GET transactions/{id}/consume":
                return change(find(path[1], device, "transaction"), "consumed");
            case "POST subscriptions":
                return subscribe(params, device);
            case "GET transactions":
            case "GET subscriptions":
            case "GET clients":
            case "GET offers":
                return list(kind, device);
            case "DELETE cards/{id}":
            case "DELETE tokens/{id}":
                final Map<String, Object> deleted = find(path[1], device, kind);
                records.values().removeIf(r -> r == deleted || deleted.get("id").equals(r.get("card")) && ((String) r.get("id")).startsWith("token_"));
                return deleted;
            default:
                throw new Refusal(404, "not_found", "No route " + route);
        }
    }

    private Map<String, Object> createPayment(final Map<String, String> params, final String device) throws Refusal {
        final String number = params.getOrDefault("number", "").replace(" ", "");
        if (!ProcessorStub.luhn(number)) {
            throw new Refusal(402, "card_refused", "Card number fails the Luhn check");
        }
        final Map<String, Object> card = new LinkedHashMap<>();
        card.put("last4", number.substring(number.length() - 4));
        card.put("holder", params.get("holder"));
        card.put("expiry", params.get("expiry"));
        store("card", device, card);
        final Map<String, Object> token = new LinkedHashMap<>();
        token.put("card", card.get("id"));
        token.put("mode", params.get("mode"));
        return store("token", device, token);
    }

    private Map<String, Object> charge(final Map<String, String> params, final String device, final String status) throws Refusal {
        final Map<String, Object> token = find(params.get("token"), device, "token");
        final Map<String, Object> charge = new LinkedHashMap<>();
        charge.put("amount", amount(params));
        charge.put("currency", params.get("currency"));
        charge.put("description", params.get("description"));
        charge.put("status", status);
        charge.put("card", token.get("card"));
        return charge;
    }

    private Map<String, Object> subscribe(final Map<String, String> params, final String device) throws Refusal {
        final Map<String, Object> charge = charge(params, device, "active");
        final Map<String, Object> offer = new LinkedHashMap<>();
        offer.put("name", params.get("description"));
        offer.put("amount", charge.get("amount"));
        offer.put("currency", charge.get("currency"));
        final Map<String, Object> subscription = new LinkedHashMap<>();
        subscription.put("offer", store("offer", device, offer));
        subscription.put("card", charge.get("card"));
        store("subscription", device, subscription);
        if (Boolean.parseBoolean(params.get("client"))) {
            final Map<String, Object> client = new LinkedHashMap<>();
            client.put("subscription", subscription.get("id"));
            subscription.put("client", store("client", device, client).get("id"));
        }
        return subscription;
    }

    private Map<String, Object> change(final Map<String, Object> record, final String status) throws Refusal {
        if (status.equals(record.get("status"))) {
            throw new Refusal(409, "already_" + status, record.get("id") + " is already " + status);
        }
        record.put("status", status);
        return record;
    }

    private Map<String, Object> account(final String device) {
        final Map<String, Object> account = new LinkedHashMap<>();
        account.put("id", device);
        account.put("cards", list("card", device).size());
        account.put("transactions", list("transaction", device).size());
        return account;
    }

    private Map<String, Object> store(final String kind, final String device, final Map<String, Object> record) {
        final String id = kind + "_" + ++next;
        record.put("id", id);
        record.put("device", device);
        records.put(id, record);
        return record;
    }

    /** The record of the kind with the id, if it belongs to the device. */
    private Map<String, Object> find(final String id, final String device, final String kind) throws Refusal {
        final Map<String, Object> record = id == null || !id.startsWith(kind + "_") ? null : records.get(id);
        if (record == null || !String.valueOf(device).equals(record.get("device"))) {
            throw new Refusal(404, "not_found", "No " + id);
        }
        return record;
    }

    private List<Map<String, Object>> list(final String kind, final String device) {
        final List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> r : records.values()) {
            if (((String) r.get("id")).startsWith(kind + "_") && device.equals(r.get("device"))) {
                list.add(r);
            }
        }
        return list;
    }

    private static int amount(final Map<String, String> params) throws Refusal {
        try {
            return Integer.parseInt(params.get("amount"));
        } catch (NumberFormatException e) {
            throw new Refusal(400, "wrong_amount", "No amount");
        }
    }

    private static Map<String, String> parse(final String form) {
        final Map<String, String> params = new HashMap<>();
        if (form != null && !form.isEmpty()) {
            for (String pair : form.split("&")) {
                final int eq = pair.indexOf('=');
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }
}
