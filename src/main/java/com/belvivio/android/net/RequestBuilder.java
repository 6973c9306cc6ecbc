/*
 * Sends form-encoded requests to the mobile API over HttpURLConnection and turns the JSON answer
 * into SDK objects. Both public methods go through send, which checks the key and device id, sends
 * the params as a POST body or a query string, parses the answer with Jackson and returns only its
 * "data" node; the shared mapper then converts that node into one object or a list. Every failure
 * ends as a PMError: a missing key or device id, an unreachable API or unreadable answer, an HTTP
 * error status, or an answer without data.
 */
package com.belvivio.android.net;

import com.belvivio.android.service.PMError;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

/**
 * Sends a request to the mobile API and reads the "data" of its JSON answer; an answer with an
 * HTTP error status gives a {@link PMError} with the status and the API's "error" code.
 */
public final class RequestBuilder {

    /** The system property that points the SDK at another mobile API. */
    public static final String BASE_URL_PROPERTY = "belvivio.mobile.url";

    /**
     * Shared by all requests; with unknown properties ignored, answer fields the target class
     * lacks are dropped instead of failing the conversion.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    public enum HttpMethod {
        GET, POST, DELETE
    }

    /**
     * @param path
     *            the path below the mobile API, e.g. "/transactions"
     * @return the URL of the path, on the base URL set in {@link #BASE_URL_PROPERTY}
     */
    public static String apiUrl(final String path) {
        // The path is appended as is, so it must begin with a slash; the built-in base applies
        // when the property is unset.
        return System.getProperty(BASE_URL_PROPERTY, "https://mobile.payments.example") + path;
    }

    /**
     * Requests one object.
     *
     * @param keyRequired
     *            an empty merchant key fails before anything is sent
     * @param deviceRequired
     *            an empty device id fails before anything is sent
     */
    public <T> T request(final String url, final String merchantKey, final String deviceId, final Map<String, String> params,
                         final HttpMethod method, final Class<T> type, final boolean keyRequired, final boolean deviceRequired) throws PMError {
        // convertValue maps the data node onto the type; the delete tasks pass Object.class and
        // drop the result, needing only success.
        return MAPPER.convertValue(send(url, merchantKey, deviceId, params, method, keyRequired, deviceRequired), type);
    }

    /**
     * Requests a list of objects; see {@link #request}.
     */
    public <T> List<T> requestList(final String url, final String merchantKey, final String deviceId, final Map<String, String> params,
                                   final HttpMethod method, final Class<T> type, final boolean keyRequired, final boolean deviceRequired) throws PMError {
        return MAPPER.convertValue(send(url, merchantKey, deviceId, params, method, keyRequired, deviceRequired),
                MAPPER.getTypeFactory().constructCollectionType(List.class, type));
    }

    private JsonNode send(final String url, final String merchantKey, final String deviceId, final Map<String, String> params,
                          final HttpMethod method, final boolean keyRequired, final boolean deviceRequired) throws PMError {
        // Both checks run before any connection, so a call made before initialize fails with
        // WRONG_PARAMS and sends nothing; null and empty count alike.
        if (keyRequired && isEmpty(merchantKey)) {
            throw new PMError(PMError.ErrorCode.WRONG_PARAMS, "No merchant key, initialize first");
        }
        if (deviceRequired && isEmpty(deviceId)) {
            throw new PMError(PMError.ErrorCode.WRONG_PARAMS, "No device id, initialize first");
        }
        final String form = encode(params);
        final boolean hasBody = method == HttpMethod.POST;
        int status;
        JsonNode answer;
        try {
            // For GET and DELETE a non-empty form follows a '?', e.g. params {a=1, b=x y} give
            // url?a=1&b=x+y; POST keeps the URL bare and sends the form as the body.
            final HttpURLConnection connection = (HttpURLConnection) new URL(hasBody || form.isEmpty() ? url : url + "?" + form).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestMethod(method.name());
            connection.setRequestProperty("Accept", "application/json");
            // Headers go out whenever a value is present, required or not, so registerDevice,
            // passing a null device id, sends only the merchant key.
            if (!isEmpty(merchantKey)) {
                connection.setRequestProperty("X-Merchant-Key", merchantKey);
            }
            if (!isEmpty(deviceId)) {
                connection.setRequestProperty("X-Device-Id", deviceId);
            }
            if (hasBody) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(form.getBytes(StandardCharsets.UTF_8));
                }
            }
            status = connection.getResponseCode();
            // Statuses of 400 and up carry their body on the error stream, which may be null; then
            // "{}" is parsed so the checks below find no fields.
            final InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            answer = MAPPER.readTree(in == null ? "{}" : read(in));
            connection.disconnect();
        } catch (IOException e) {
            // This covers connection failures, the 15 s timeouts, a malformed URL and, since
            // Jackson's parse errors extend IOException, an answer that is not JSON; all become
            // NETWORK.
            throw new PMError(PMError.ErrorCode.NETWORK, "Mobile API not reached: " + e.getMessage());
        }
        if (status >= 400) {
            // The status and the API's "error" code travel in the PMError; the code is null when
            // the answer has no text "error" field.
            throw new PMError(PMError.ErrorCode.API, answer.path("message").asText(), status, answer.path("error").getTextValue());
        }
        if (!answer.has("data")) {
            throw new PMError(PMError.ErrorCode.INTERNAL, "Answer without data", status, null);
        }
        return answer.get("data");
    }

    private static String encode(final Map<String, String> params) {
        final StringBuilder form = new StringBuilder();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                // Null values are left out, not sent as text: PaymentTask's mode entry is dropped
                // when no mode is set. Pairs follow the map's iteration order.
                if (entry.getValue() != null) {
                    form.append(form.length() == 0 ? "" : "&").append(URLEncoder.encode(entry.getKey(), StandardCharsets.UTF_8))
                            .append('=').append(URLEncoder.encode(entry.getValue(), StandardCharsets.UTF_8));
                }
            }
        }
        return form.toString();
    }

    private static String read(final InputStream in) throws IOException {
        try (InputStream stream = in) {
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            final byte[] buffer = new byte[4096];
            for (int n; (n = stream.read(buffer)) > 0;) {
                bytes.write(buffer, 0, n);
            }
            return bytes.toString("UTF-8");
        }
    }

    private static boolean isEmpty(final String value) {
        return value == null || value.isEmpty();
    }
}
